/*
 * Stand-in for the WebRTC audio-processing library (AGC, noise suppression, voice activity
 * detection, echo cancellation) that the app calls through com.google.webrtc.juyou.apm.WebRtc.
 * Only the members AudioProcessor calls exist. Each engine does plain work on 16-bit samples:
 * the VAD compares frame energy with a threshold set by its mode, the AGC scales toward the
 * target level of its config, the noise suppressor gates samples below a noise floor it tracks,
 * and the echo canceller subtracts the buffered far end scaled by its correlation with the near
 * end. Like the library, the constructors reject sample rates and modes it does not support.
 */
package com.google.webrtc.juyou.apm;

public class WebRtc {

    /** The engines are plain Java here: there is no native library whose load could fail. */
    public boolean isLoaded() {
        return true;
    }

    /** Only read when isLoaded() is false, which this stand-in never is. */
    public String getErrorMessage() {
        return null;
    }

    private static void checkRate(int sampleRate, int... allowed) {
        for (int rate : allowed) {
            if (rate == sampleRate) return;
        }
        throw new IllegalArgumentException("unsupported sample rate " + sampleRate);
    }

    private static double rms(short[] data, int len) {
        double sum = 0;
        for (int i = 0; i < len; i++) sum += (double) data[i] * data[i];
        return len == 0 ? 0 : Math.sqrt(sum / len);
    }

    private static short clip(double v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /** Gain control: moves the frame level toward targetLevelDbfs below full scale. */
    public static class Agc {
        private final int minLevel;
        private final int maxLevel;
        private int targetLevelDbfs = 3;
        private int compressionGainDb = 9;
        private boolean limiterEnable = true;
        private boolean released;

        public static class Result {
            public final int status;
            public final int micLevel;
            public final short[] out;

            Result(int status, int micLevel, short[] out) {
                this.status = status;
                this.micLevel = micLevel;
                this.out = out;
            }
        }

        public Agc(int minLevel, int maxLevel, int mode, int sampleRate) {
            checkRate(sampleRate, 8000, 16000, 32000, 48000);
            if (mode < 0 || mode > 3 || minLevel < 0 || maxLevel <= minLevel)
                throw new IllegalArgumentException("bad agc config");
            this.minLevel = minLevel;
            this.maxLevel = maxLevel;
        }

        public int setConfig(int targetLevelDbfs, int compressionGainDb, boolean limiterEnable) {
            if (targetLevelDbfs < 0 || targetLevelDbfs > 31 || compressionGainDb < 0 || compressionGainDb > 90)
                return -1;
            this.targetLevelDbfs = targetLevelDbfs;
            this.compressionGainDb = compressionGainDb;
            this.limiterEnable = limiterEnable;
            return 0;
        }

        /**
         * Scales the frame toward the target level, with at most compressionGainDb of boost.
         * The returned mic level follows the applied gain within minLevel..maxLevel.
         */
        public Result process(short[] in, int len, int micLevelIn, int hasEcho) {
            if (released || len > in.length) return new Result(-1, micLevelIn, in);
            double level = rms(in, len);
            double target = 32767 * Math.pow(10, -targetLevelDbfs / 20.0);
            // The gain here comes from this frame's level alone, with no memory of earlier frames;
            // WebRTC's AGC smooths its gain across frames, so it does not jump from one frame to
            // the next as this stub's gain can.
            double gain = level == 0 ? 1 : Math.min(target / level, Math.pow(10, compressionGainDb / 20.0));
            short[] out = new short[len];
            for (int i = 0; i < len; i++) {
                double v = in[i] * gain;
                out[i] = limiterEnable ? clip(v) : (short) v;
            }
            int mid = (minLevel + maxLevel) / 2;
            int micLevel = (int) Math.max(minLevel, Math.min(maxLevel, mid * gain));
            return new Result(0, micLevel, out);
        }

        public void release() {
            released = true;
        }
    }

    /** Noise suppression: a gate that mutes samples under a tracked noise floor. */
    public static class Ns {
        private final int sampleRate;
        private final double factor;
        private double noiseFloor = -1;
        private boolean released;

        public Ns(int sampleRate, int mode) {
            checkRate(sampleRate, 8000, 16000, 32000, 48000);
            if (mode < 0 || mode > 3) throw new IllegalArgumentException("bad ns mode " + mode);
            this.sampleRate = sampleRate;
            this.factor = 1.5 + mode * 0.5;
        }

        /** Takes whole frames of frameMs; other lengths give null. */
        public short[] process(short[] in, int frameMs) {
            if (released || in.length % (sampleRate * frameMs / 1000) != 0) return null;
            double level = rms(in, in.length);
            // The floor follows quieter frames at once and louder ones slowly.
            noiseFloor = noiseFloor < 0 || level < noiseFloor ? level : noiseFloor * 0.95 + level * 0.05;
            double gate = noiseFloor * factor;
            short[] out = new short[in.length];
            // This stub zeroes whole time-domain samples below the gate; WebRTC's noise suppressor
            // attenuates noise per frequency band of the spectrum and does not gate individual
            // samples.
            for (int i = 0; i < in.length; i++) out[i] = Math.abs(in[i]) < gate ? 0 : in[i];
            return out;
        }

        public void release() {
            released = true;
        }
    }

    /** Voice activity: a frame has voice when its energy is above the mode's threshold. */
    public static class Vad {
        private final double threshold;
        private boolean released;

        public Vad(int mode) {
            if (mode < 0 || mode > 3) throw new IllegalArgumentException("bad vad mode " + mode);
            // More aggressive modes need a louder frame: about -50, -44, -38 and -32 dBFS.
            this.threshold = 32767 * Math.pow(10, (-50 + mode * 6) / 20.0);
        }

        /**
         * Frames must be 10, 20 or 30 ms long at 8, 16, 32 or 48 kHz; any other frame, like a
         * released detector, is an error and reports no voice.
         */
        public boolean hasVoice(int sampleRate, short[] frame, boolean reset) {
            boolean rateOk = sampleRate == 8000 || sampleRate == 16000 || sampleRate == 32000 || sampleRate == 48000;
            if (released || !rateOk || frame.length * 100 % sampleRate != 0) return false;
            int tenths = frame.length * 100 / sampleRate;
            // This stub decides voice by the frame's RMS alone; WebRTC's VAD instead scores
            // sub-band energies of the frame with Gaussian mixture models, so the two can disagree
            // on the same frame.
            return tenths >= 1 && tenths <= 3 && rms(frame, frame.length) > threshold;
        }

        public void release() {
            released = true;
        }
    }

    /**
     * Echo cancellation: the far end buffered last is scaled by its least-squares fit to the
     * near end and subtracted from it.
     */
    public static class Aec {
        private final int sampleRate;
        private short[] farend;
        private boolean released;

        public Aec(int sampleRate, boolean enableNlp, int mode) {
            checkRate(sampleRate, 8000, 16000, 32000);
            if (mode < 0 || mode > 4) throw new IllegalArgumentException("bad aec mode " + mode);
            this.sampleRate = sampleRate;
        }

        /** Returns 0 when the far-end frame was buffered, -1 otherwise. */
        public int bufferFarend(short[] far, int len) {
            if (released || len > far.length || len != sampleRate / 100 && len != sampleRate / 50) return -1;
            farend = java.util.Arrays.copyOf(far, len);
            return 0;
        }

        /** Returns null when no far end is buffered for this frame length. */
        public short[] process(short[] near, short[] nearH, int len, int delayMs) {
            if (released || farend == null || farend.length != len) return null;
            double cross = 0, power = 0;
            for (int i = 0; i < len; i++) {
                cross += (double) near[i] * farend[i];
                power += (double) farend[i] * farend[i];
            }
            double scale = power == 0 ? 0 : cross / power;
            short[] out = new short[len];
            for (int i = 0; i < len; i++) out[i] = clip(near[i] - scale * farend[i]);
            return out;
        }

        public void release() {
            released = true;
        }
    }
}
