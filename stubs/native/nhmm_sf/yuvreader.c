/* Stand-in for the media engine's YUV reader (libnhmm_sf): reads frames of a raw YUV 4:2:0 file
 * (I420, or NV21 for format 7) and converts them to ARGB pixels for YuvReader. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

#define FMT_NV21 7
#define CROP_FRAME 1

typedef struct {
    FILE *file;
    int width, height, fmt, flag;
    long frameSize;
    unsigned char *frame;
} Reader;

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

static int argb(const Reader *r, int x, int y) {
    int w = r->width, h = r->height;
    const unsigned char *p = r->frame;
    int yy = p[y * w + x], u, v;
    if (r->fmt == FMT_NV21) {
        const unsigned char *vu = p + w * h + (y / 2) * w + (x / 2) * 2;
        v = vu[0]; u = vu[1];
    } else {
        u = p[w * h + (y / 2) * (w / 2) + x / 2];
        v = p[w * h + (w / 2) * (h / 2) + (y / 2) * (w / 2) + x / 2];
    }
    int c = yy - 16, d = u - 128, e = v - 128;
    int rr = clamp((298 * c + 409 * e + 128) >> 8);
    int gg = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
    int bb = clamp((298 * c + 516 * d + 128) >> 8);
    return (int) (0xFF000000u | (rr << 16) | (gg << 8) | bb);
}

/* Loads frame frameId into r->frame; 0 on success. */
static int load(Reader *r, int frameId) {
    if (frameId < 0 || fseek(r->file, (long) frameId * r->frameSize, SEEK_SET) != 0) return -1;
    return fread(r->frame, 1, r->frameSize, r->file) == (size_t) r->frameSize ? 0 : -1;
}

JNIEXPORT jlong JNICALL Java_com_ss_android_essay_media_io_YuvReader__1open(JNIEnv *env, jobject self,
        jstring filename, jint width, jint height, jint fmt, jint flag) {
    if (filename == NULL || width <= 0 || height <= 0) return 0;
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (f == NULL) return 0;
    Reader *r = calloc(1, sizeof(Reader));
    r->file = f;
    r->width = width; r->height = height; r->fmt = fmt; r->flag = flag;
    r->frameSize = (long) width * height * 3 / 2;
    r->frame = malloc(r->frameSize);
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_ss_android_essay_media_io_YuvReader__1close(JNIEnv *env, jobject self, jlong h) {
    Reader *r = (Reader *) (intptr_t) h;
    if (r == NULL) return;
    fclose(r->file);
    free(r->frame);
    free(r);
}

/* Copies the whole frame into buf at (xoff, yoff), rows bufWidth apart, clipped to the buffer. */
JNIEXPORT jint JNICALL Java_com_ss_android_essay_media_io_YuvReader__1readFrame__JIII_3IIII(JNIEnv *env,
        jobject self, jlong h, jint frameId, jint bufWidth, jintArray buf, jint xoff, jint yoff, jint flag) {
    Reader *r = (Reader *) (intptr_t) h;
    if (r == NULL || buf == NULL || bufWidth <= 0 || load(r, frameId) != 0) return -1;
    jint len = (*env)->GetArrayLength(env, buf);
    jint *px = (*env)->GetIntArrayElements(env, buf, NULL);
    for (int y = 0; y < r->height; y++) {
        for (int x = 0; x < r->width; x++) {
            int bx = x + xoff, by = y + yoff;
            if (bx < 0 || bx >= bufWidth || by < 0) continue;
            long i = (long) by * bufWidth + bx;
            if (i >= len) break;
            px[i] = argb(r, x, y);
        }
    }
    (*env)->ReleaseIntArrayElements(env, buf, px, 0);
    return 0;
}

/* Scales the frame to the bitmap's size (CROP_FRAME: keeps the aspect, cutting the edges) and
 * sets the bitmap's pixels. */
JNIEXPORT jint JNICALL Java_com_ss_android_essay_media_io_YuvReader__1readFrame__JILandroid_graphics_Bitmap_2I(
        JNIEnv *env, jobject self, jlong h, jint frameId, jobject bitmap, jint flag) {
    Reader *r = (Reader *) (intptr_t) h;
    if (r == NULL || bitmap == NULL || load(r, frameId) != 0) return -1;
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getW = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getH = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    int bw = (*env)->CallIntMethod(env, bitmap, getW), bh = (*env)->CallIntMethod(env, bitmap, getH);
    if (bw <= 0 || bh <= 0) return -1;
    int sx = 0, sy = 0, sw = r->width, sh = r->height;
    if ((flag | r->flag) & CROP_FRAME) {
        if ((long) sw * bh > (long) sh * bw) { int nw = (int) ((long) sh * bw / bh); sx = (sw - nw) / 2; sw = nw; }
        else { int nh = (int) ((long) sw * bh / bw); sy = (sh - nh) / 2; sh = nh; }
    }
    jint *px = malloc(sizeof(jint) * bw * bh);
    for (int y = 0; y < bh; y++)
        for (int x = 0; x < bw; x++)
            px[y * bw + x] = argb(r, sx + (int) ((long) x * sw / bw), sy + (int) ((long) y * sh / bh));
    jintArray arr = (*env)->NewIntArray(env, bw * bh);
    (*env)->SetIntArrayRegion(env, arr, 0, bw * bh, px);
    free(px);
    (*env)->CallVoidMethod(env, bitmap, setPixels, arr, 0, bw, 0, 0, bw, bh);
    (*env)->DeleteLocalRef(env, arr);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}
