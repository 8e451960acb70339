/*
 * Stand-in for libfg's H.264 decoder behind com.calbelio.app.decoder.WPFFD (the native side
 * StreamViewDecoder drives). It hands the work on to Debian's libavcodec: each packet (Annex-B NAL
 * units, one access unit as the dongle sends it) goes to avcodec_send_packet; a decoded picture is
 * held until decodeFrameToDirectBuffer2 copies its Y, U and V planes (I420, no row padding) into
 * the caller's arrays. WPFFD keeps no native handle, so there is one decoder per process, as
 * StreamViewDecoder uses it.
 */
#include <jni.h>
#include <libavcodec/avcodec.h>
#include <libavutil/frame.h>
#include <libavutil/log.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *packet;
static AVFrame *frame;   /* the held picture */
static AVFrame *received;
static int frame_ready;

/* mode is libavcodec's thread count (0 lets it choose); slice threads only, so a picture comes out
 * of the packet that carries it, without frame-threading delay. */
JNIEXPORT void JNICALL Java_com_calbelio_app_decoder_WPFFD_nativeInit(JNIEnv *env, jobject thiz, jint mode) {
    pthread_mutex_lock(&lock);
    av_log_set_level(AV_LOG_FATAL); /* a stream joined between key frames is normal here, not worth a line each */
    if (ctx == NULL) {
        const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
        ctx = avcodec_alloc_context3(codec);
        ctx->thread_count = mode;
        ctx->thread_type = FF_THREAD_SLICE;
        ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
        if (avcodec_open2(ctx, codec, NULL) < 0) {
            avcodec_free_context(&ctx);
        } else {
            packet = av_packet_alloc();
            frame = av_frame_alloc();
            received = av_frame_alloc();
        }
        frame_ready = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_calbelio_app_decoder_WPFFD_nativeDestroy(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    avcodec_free_context(&ctx);
    av_packet_free(&packet);
    av_frame_free(&frame);
    av_frame_free(&received);
    frame_ready = 0;
    pthread_mutex_unlock(&lock);
}

/* 0: a picture is ready to be fetched; 1: the decoder needs more data; negative: libavcodec's
 * error (or -1 without an open decoder). */
JNIEXPORT jint JNICALL Java_com_calbelio_app_decoder_WPFFD_consumeNalUnitsFromDirectBuffer(
        JNIEnv *env, jobject thiz, jbyteArray data, jint length, jlong timestamp) {
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (ctx != NULL) {
        av_new_packet(packet, length);
        (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) packet->data);
        packet->pts = timestamp;
        ret = avcodec_send_packet(ctx, packet);
        av_packet_unref(packet);
        if (ret >= 0) {
            /* drain everything the packet gave; the newest picture is the one held */
            int got = 0;
            while (avcodec_receive_frame(ctx, received) == 0) {
                av_frame_unref(frame);
                av_frame_move_ref(frame, received);
                got = 1;
            }
            if (got) {
                frame_ready = 1;
            }
            ret = frame_ready ? 0 : 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

static void copy_plane(JNIEnv *env, jbyteArray dst, const uint8_t *src, int stride, int w, int h) {
    for (int row = 0; row < h; row++) {
        (*env)->SetByteArrayRegion(env, dst, row * w, w, (const jbyte *) (src + row * stride));
    }
}

/* Copies the held picture and gives its timestamp; -1 when none is held, it is not 4:2:0, or an
 * array is too small for it. */
JNIEXPORT jlong JNICALL Java_com_calbelio_app_decoder_WPFFD_decodeFrameToDirectBuffer2(
        JNIEnv *env, jobject thiz, jbyteArray y, jbyteArray u, jbyteArray v) {
    jlong ret = -1;
    pthread_mutex_lock(&lock);
    if (frame_ready && (frame->format == AV_PIX_FMT_YUV420P || frame->format == AV_PIX_FMT_YUVJ420P)) {
        int w = frame->width, h = frame->height;
        int cw = w / 2, ch = h / 2;
        if ((*env)->GetArrayLength(env, y) >= w * h && (*env)->GetArrayLength(env, u) >= cw * ch
                && (*env)->GetArrayLength(env, v) >= cw * ch) {
            copy_plane(env, y, frame->data[0], frame->linesize[0], w, h);
            copy_plane(env, u, frame->data[1], frame->linesize[1], cw, ch);
            copy_plane(env, v, frame->data[2], frame->linesize[2], cw, ch);
            ret = frame->pts >= 0 ? frame->pts : 0;
            frame_ready = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* The size of the held picture, else the size the stream's SPS gave the decoder. */
JNIEXPORT jint JNICALL Java_com_calbelio_app_decoder_WPFFD_getWidth(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jint w = frame_ready ? frame->width : (ctx != NULL ? ctx->width : 0);
    pthread_mutex_unlock(&lock);
    return w;
}

JNIEXPORT jint JNICALL Java_com_calbelio_app_decoder_WPFFD_getHeight(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    jint h = frame_ready ? frame->height : (ctx != NULL ? ctx->height : 0);
    pthread_mutex_unlock(&lock);
    return h;
}
