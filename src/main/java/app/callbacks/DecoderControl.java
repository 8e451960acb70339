/*
 * Declares decoder selection, a decoding query, and integer crop and scale pairs.
 */
package app.callbacks;

import com.calbelio.b.constants.Constants;

public interface DecoderControl {

    void setDecoder(Constants.DECODERS decoder);

    boolean isDecoding();

    void setCrop(int x, int y);

    void setScale(int scaleX, int scaleY);
}
