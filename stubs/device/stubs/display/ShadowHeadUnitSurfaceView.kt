package stubs.display

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * Stand-in for the head unit's display behind a SurfaceView: Robolectric's SurfaceView holder has
 * no Surface, a device's has one once the view is up; this holder gives each view one Surface (on
 * a SurfaceTexture) and otherwise is Robolectric's fake holder, whose callbacks a run can fire.
 */
@Implements(SurfaceView::class)
class ShadowHeadUnitSurfaceView : ShadowSurfaceView() {
    private val surface by lazy { Surface(SurfaceTexture(0)) }
    private val holder by lazy {
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = surface
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}
