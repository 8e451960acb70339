/*
 * Shadows SurfaceView and GLSurfaceView so that getHolder returns Robolectric's fake holder, but
 * with a Surface that each view makes once, on first use.
 */
package stubs.display

import android.content.Context
import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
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
open class ShadowHeadUnitSurfaceView : ShadowSurfaceView() {
    private val displaySurface by lazy { Surface(SurfaceTexture(0)) }
    private val holder by lazy {
        object : SurfaceHolder by fakeSurfaceHolder {
            override fun getSurface(): Surface = displaySurface
        }
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

/**
 * The same display under a GLSurfaceView. As with Robolectric's own GLSurfaceView shadow, the view
 * starts no GL work of its own and pause/resume do nothing: there is no EGL here.
 */
@Implements(GLSurfaceView::class)
class ShadowHeadUnitGLSurfaceView : ShadowHeadUnitSurfaceView() {
    @Implementation
    protected fun __constructor__(context: Context) {
    }

    @Implementation
    protected fun onPause() {
    }

    @Implementation
    protected fun onResume() {
    }
}
