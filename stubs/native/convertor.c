/*
 * Stand-in for libfg's audio converter behind com.calbelio.app.decoder.convertor.NativeConvertor
 * (the native side Resampler drives). Plain linear-interpolation resampling with channel
 * up/down-mixing; samples are 16-bit little-endian PCM, or 32-bit float when flag is nonzero.
 * configure(inRate, inChannels, outRate, outChannels, quality, flag) creates the state and keeps
 * its pointer in the object's nativeConvertorId; decodeChunk converts one input block and holds
 * the output until decode copies it out. The read position and the last input frame carry over
 * between blocks, so a stream cut into blocks resamples as one.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int in_rate, in_ch, out_rate, out_ch, sample_size;
    double pos;          /* next output position, in input frames of the current block */
    double *prev;        /* last input frame of the previous block (index -1) */
    unsigned char *out;  /* pending output */
    int out_len, out_cap;
} convertor;

static jfieldID id_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "nativeConvertorId", "J");
}

static double read_sample(const convertor *c, const unsigned char *p) {
    if (c->sample_size == 4) {
        float f;
        memcpy(&f, p, 4);
        return f;
    }
    return (double) (short) (p[0] | (p[1] << 8));
}

static void write_sample(const convertor *c, unsigned char *p, double v) {
    if (c->sample_size == 4) {
        float f = (float) v;
        memcpy(p, &f, 4);
        return;
    }
    long s = lround(v);
    if (s > 32767) s = 32767;
    if (s < -32768) s = -32768;
    p[0] = (unsigned char) (s & 0xFF);
    p[1] = (unsigned char) ((s >> 8) & 0xFF);
}

/* Sample of input channel ch at frame i of the block; i == -1 is the previous block's last frame. */
static double in_at(const convertor *c, const unsigned char *in, int i, int ch) {
    if (i < 0) return c->prev[ch];
    return read_sample(c, in + ((size_t) i * c->in_ch + ch) * c->sample_size);
}

/* Input channels mixed to output channel och: equal channel counts map one to one, mono is
 * copied to every output channel, and anything else is averaged. */
static double mixed(const convertor *c, const unsigned char *in, int i, int och) {
    if (c->in_ch == c->out_ch) return in_at(c, in, i, och);
    if (c->in_ch == 1) return in_at(c, in, i, 0);
    double sum = 0;
    for (int ch = 0; ch < c->in_ch; ch++) sum += in_at(c, in, i, ch);
    return sum / c->in_ch;
}

JNIEXPORT jint JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a1(JNIEnv *env, jobject thiz, jint in_rate,
        jint in_ch, jint out_rate, jint out_ch, jint quality, jint flag) {
    (void) quality;
    if (in_rate <= 0 || out_rate <= 0 || in_ch <= 0 || out_ch <= 0) return -1;
    convertor *c = calloc(1, sizeof(convertor));
    if (c == NULL) return -1;
    c->in_rate = in_rate;
    c->in_ch = in_ch;
    c->out_rate = out_rate;
    c->out_ch = out_ch;
    c->sample_size = flag != 0 ? 4 : 2;
    c->prev = calloc((size_t) in_ch, sizeof(double));
    (*env)->SetLongField(env, thiz, id_field(env, thiz), (jlong) (intptr_t) c);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a2(JNIEnv *env, jobject thiz, jlong id,
        jbyteArray data, jint length) {
    convertor *c = (convertor *) (intptr_t) id;
    if (c == NULL) return -1;
    int frames = length / (c->in_ch * c->sample_size);
    if (frames <= 0) return 0;
    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    double step = (double) c->in_rate / c->out_rate;
    int max_out = (int) ((frames + 1) / step) + 2;
    int frame_bytes = c->out_ch * c->sample_size;
    if (c->out_cap < c->out_len + max_out * frame_bytes) {
        c->out_cap = c->out_len + max_out * frame_bytes;
        c->out = realloc(c->out, (size_t) c->out_cap);
    }
    while (c->pos <= frames - 1) {
        int i = (int) floor(c->pos);
        double frac = c->pos - i;
        unsigned char *o = c->out + c->out_len;
        for (int ch = 0; ch < c->out_ch; ch++) {
            double a = mixed(c, in, i, ch);
            double v = i + 1 < frames ? a + (mixed(c, in, i + 1, ch) - a) * frac : a;
            write_sample(c, o + ch * c->sample_size, v);
        }
        c->out_len += frame_bytes;
        c->pos += step;
    }
    for (int ch = 0; ch < c->in_ch; ch++) c->prev[ch] = in_at(c, in, frames - 1, ch);
    c->pos -= frames;
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) in, JNI_ABORT);
    return frames * c->in_ch * c->sample_size;
}

JNIEXPORT jint JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a3(JNIEnv *env, jobject thiz, jlong id) {
    convertor *c = (convertor *) (intptr_t) id;
    return c == NULL ? 0 : c->out_len;
}

JNIEXPORT jint JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a4(JNIEnv *env, jobject thiz, jlong id,
        jbyteArray data) {
    convertor *c = (convertor *) (intptr_t) id;
    if (c == NULL) return -1;
    int n = c->out_len;
    jsize cap = (*env)->GetArrayLength(env, data);
    if (n > cap) n = cap - cap % (c->out_ch * c->sample_size);
    (*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *) c->out);
    memmove(c->out, c->out + n, (size_t) (c->out_len - n));
    c->out_len -= n;
    return n;
}

JNIEXPORT void JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a5(JNIEnv *env, jobject thiz, jlong id) {
    convertor *c = (convertor *) (intptr_t) id;
    if (c == NULL) return;
    free(c->out);
    free(c->prev);
    free(c);
    (*env)->SetLongField(env, thiz, id_field(env, thiz), 0);
}

JNIEXPORT void JNICALL
Java_com_calbelio_app_decoder_convertor_NativeConvertor__1a6(JNIEnv *env, jobject thiz, jlong id) {
    convertor *c = (convertor *) (intptr_t) id;
    if (c == NULL) return;
    c->pos = 0;
    c->out_len = 0;
}
