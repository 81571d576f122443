/*
 * Stand-in for libksyplayer (the KSY player engine, not available): KSYMediaPlayer's native methods.
 * No decoding or drawing: a player keeps its state (source, options, position, loop count, volume)
 * and a worker thread that opens the source (a file: its size; http: a GET, timed, whose status
 * and length it reads; rtmp/rtsp: a live stream, not opened) and tells the Java side through
 * postEventFromNative: buffering, prepared, rendering start, seek done, completion, errors.
 * A source plays for its length at BYTES_PER_SECOND; a source without a length is live (no end).
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <errno.h>
#include <time.h>
#include <unistd.h>
#include <fcntl.h>
#include <poll.h>
#include <netdb.h>
#include <arpa/inet.h>
#include <sys/socket.h>
#include <sys/stat.h>

#define BYTES_PER_SECOND 100000LL

#define MEDIA_PREPARED 1
#define MEDIA_PLAYBACK_COMPLETE 2
#define MEDIA_BUFFERING_UPDATE 3
#define MEDIA_SEEK_COMPLETE 4
#define MEDIA_ERROR 100
#define MEDIA_INFO 200
#define MEDIA_INFO_START_ON_PREPARED 2
#define MEDIA_INFO_VIDEO_RENDERING_START 3
#define MEDIA_INFO_RELOADED 50001
#define ERROR_IO -1004
#define ERROR_TIMED_OUT -110

enum { ST_IDLE, ST_INITIALIZED, ST_PREPARING, ST_PREPARED, ST_STARTED, ST_PAUSED, ST_COMPLETED, ST_STOPPED, ST_ERROR };

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    pthread_t thread;
    int quit;
    jobject weak_this;          /* global ref to the WeakReference handed to native_setup */
    jobject data_source;        /* global ref to an IMediaDataSource, or NULL */
    char *source;
    int fd;
    long long fd_length;
    int state;
    int open_request;           /* 1 prepare, 2 reload */
    int generation;             /* bumped by reset/reload: a finished open of an older one is dropped */
    long long duration_ms;      /* 0: live */
    long long pos_base_ms;
    long long started_at_ms;    /* clock when playback (re)started, -1 when not playing */
    int rendered;
    int loop_count;             /* 0 forever, 1 once, n times */
    int loops_done;
    int start_on_prepared;
    int timeout_ms;
    float volume_left, volume_right, playback_rate, buffer_time_max;
    int mute, scaling_mode, rotate, buffer_size, codec_flag, has_surface, audio_session;
    char *headers, *user_agent, *log_path, *counter_act, *counter_channel;
    int dns_ms, connect_ms, first_data_ms, http_code;
    char server_ip[64];
    long long download_bytes;
} Player;

static JavaVM *g_vm;
static jclass g_class;
static jfieldID g_native_player;
static jmethodID g_post_event;
static int g_session_ids = 1;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static Player *get_player(JNIEnv *env, jobject thiz) {
    return (Player *) (intptr_t) (*env)->GetLongField(env, thiz, g_native_player);
}

static char *dup_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

static void set_string(char **field, char *value) {
    free(*field);
    *field = value;
}

static void post(JNIEnv *env, Player *p, int what, int arg1, int arg2, jobject obj) {
    (*env)->CallStaticVoidMethod(env, g_class, g_post_event, p->weak_this, what, arg1, arg2, obj);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* position now; call with the lock held */
static long long position_locked(Player *p) {
    long long pos = p->pos_base_ms;
    if (p->started_at_ms >= 0) pos += (long long) ((now_ms() - p->started_at_ms) * p->playback_rate);
    if (p->duration_ms > 0 && pos > p->duration_ms) pos = p->duration_ms;
    return pos;
}

static void clear_source(JNIEnv *env, Player *p) {
    set_string(&p->source, NULL);
    if (p->fd >= 0) close(p->fd);
    p->fd = -1;
    if (p->data_source) (*env)->DeleteGlobalRef(env, p->data_source);
    p->data_source = NULL;
}

/* ---------------------------------------------------------------- opening a source */

typedef struct {
    long long length;           /* -1 unknown (live) */
    int error, http_code, dns_ms, connect_ms, first_data_ms;
    char server_ip[64];
    long long downloaded;
} OpenResult;

static int wait_fd(int fd, short events, int timeout_ms) {
    struct pollfd pfd = { fd, events, 0 };
    return poll(&pfd, 1, timeout_ms) > 0;
}

/* GET of an http URL: status, length, timings; the body is read when it has a length */
static void open_http(const char *url, const char *headers, const char *agent, int timeout_ms, OpenResult *r) {
    char host[256], port[16] = "80", path[2048];
    const char *h = url + 7, *slash = strchr(h, '/');
    size_t hl = slash ? (size_t) (slash - h) : strlen(h);
    if (hl >= sizeof(host)) { r->error = ERROR_IO; return; }
    memcpy(host, h, hl); host[hl] = 0;
    snprintf(path, sizeof(path), "%s", slash ? slash : "/");
    char *colon = strchr(host, ':');
    if (colon) { *colon = 0; snprintf(port, sizeof(port), "%s", colon + 1); }

    long long t0 = now_ms();
    struct addrinfo hints, *ai = NULL;
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0 || ai == NULL) { r->error = ERROR_IO; return; }
    r->dns_ms = (int) (now_ms() - t0);
    inet_ntop(AF_INET, &((struct sockaddr_in *) ai->ai_addr)->sin_addr, r->server_ip, sizeof(r->server_ip));
    int s = socket(AF_INET, SOCK_STREAM, 0);
    long long t1 = now_ms();
    fcntl(s, F_SETFL, O_NONBLOCK);
    int rc = connect(s, ai->ai_addr, ai->ai_addrlen);
    freeaddrinfo(ai);
    if (rc != 0 && errno != EINPROGRESS) { close(s); r->error = ERROR_IO; return; }
    if (!wait_fd(s, POLLOUT, timeout_ms)) { close(s); r->error = ERROR_TIMED_OUT; return; }
    int soerr = 0; socklen_t len = sizeof(soerr);
    getsockopt(s, SOL_SOCKET, SO_ERROR, &soerr, &len);
    if (soerr != 0) { close(s); r->error = ERROR_IO; return; }
    r->connect_ms = (int) (now_ms() - t1);
    fcntl(s, F_SETFL, 0);

    char req[4096];
    int n = snprintf(req, sizeof(req), "GET %s HTTP/1.0\r\nHost: %s\r\nUser-Agent: %s\r\n%sConnection: close\r\n\r\n",
                     path, host, agent ? agent : "ksyplayer", headers ? headers : "");
    if (write(s, req, n) != n) { close(s); r->error = ERROR_IO; return; }
    long long t2 = now_ms();
    char buf[8192];
    size_t got = 0;
    char *end = NULL;
    while (end == NULL && got < sizeof(buf) - 1) {
        if (!wait_fd(s, POLLIN, timeout_ms)) { close(s); r->error = ERROR_TIMED_OUT; return; }
        ssize_t k = read(s, buf + got, sizeof(buf) - 1 - got);
        if (k <= 0) break;
        if (got == 0) r->first_data_ms = (int) (now_ms() - t2);
        got += k; buf[got] = 0;
        end = strstr(buf, "\r\n\r\n");
    }
    if (end == NULL || sscanf(buf, "HTTP/%*s %d", &r->http_code) != 1) { close(s); r->error = ERROR_IO; return; }
    r->length = -1;
    for (char *line = strstr(buf, "\r\n"); line && line < end; line = strstr(line + 2, "\r\n")) {
        if (strncasecmp(line + 2, "Content-Length:", 15) == 0) r->length = atoll(line + 17);
    }
    if (r->http_code >= 400) { close(s); r->error = ERROR_IO; return; }
    long long body = (long long) (got - (end + 4 - buf));
    r->downloaded = got;
    if (r->length >= 0) {
        while (body < r->length) {
            if (!wait_fd(s, POLLIN, timeout_ms)) break;
            ssize_t k = read(s, buf, sizeof(buf));
            if (k <= 0) break;
            body += k;
            r->downloaded += k;
        }
        if (body < r->length) r->error = ERROR_IO;
    }
    close(s);
}

static void open_source(JNIEnv *env, const char *source, int fd, long long fd_length, jobject data_source,
                        const char *headers, const char *agent, int timeout_ms, OpenResult *r) {
    struct stat st;
    if (data_source != NULL) {
        jclass c = (*env)->GetObjectClass(env, data_source);
        jmethodID get_size = (*env)->GetMethodID(env, c, "getSize", "()J");
        r->length = (*env)->CallLongMethod(env, data_source, get_size);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); r->error = ERROR_IO; }
    } else if (fd >= 0) {
        if (fstat(fd, &st) != 0) r->error = ERROR_IO;
        else r->length = fd_length > 0 ? fd_length : (long long) st.st_size;
    } else if (source == NULL) {
        r->error = ERROR_IO;
    } else if (strncmp(source, "http://", 7) == 0) {
        open_http(source, headers, agent, timeout_ms, r);
    } else if (strstr(source, "://") != NULL && strncmp(source, "file://", 7) != 0) {
        r->length = -1;         /* rtmp, rtsp, https...: a stream the stand-in does not read: live */
    } else {
        const char *path = strncmp(source, "file://", 7) == 0 ? source + 7 : source;
        if (stat(path, &st) != 0) r->error = ERROR_IO;
        else { r->length = st.st_size; r->downloaded = st.st_size; }
    }
}

static void *worker(void *arg) {
    Player *p = (Player *) arg;
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    pthread_mutex_lock(&p->lock);
    while (!p->quit) {
        if (p->open_request) {
            int request = p->open_request, generation = p->generation;
            p->open_request = 0;
            char *source = p->source ? strdup(p->source) : NULL;
            char *headers = p->headers ? strdup(p->headers) : NULL;
            char *agent = p->user_agent ? strdup(p->user_agent) : NULL;
            int fd = p->fd, timeout = p->timeout_ms;
            long long fd_length = p->fd_length;
            jobject ds = p->data_source;
            pthread_mutex_unlock(&p->lock);
            OpenResult r;
            memset(&r, 0, sizeof(r));
            open_source(env, source, fd, fd_length, ds, headers, agent, timeout, &r);
            free(source); free(headers); free(agent);
            pthread_mutex_lock(&p->lock);
            if (generation != p->generation || p->quit) continue;
            p->dns_ms = r.dns_ms; p->connect_ms = r.connect_ms; p->first_data_ms = r.first_data_ms;
            p->http_code = r.http_code; p->download_bytes = r.downloaded;
            snprintf(p->server_ip, sizeof(p->server_ip), "%s", r.server_ip);
            if (r.error) {
                p->state = ST_ERROR;
                p->started_at_ms = -1;
                pthread_mutex_unlock(&p->lock);
                post(env, p, MEDIA_ERROR, r.error, r.http_code, NULL);
                pthread_mutex_lock(&p->lock);
                continue;
            }
            p->duration_ms = r.length > 0 ? r.length * 1000 / BYTES_PER_SECOND : 0;
            int auto_start = p->start_on_prepared;
            long long duration = p->duration_ms;
            if (request == 1) p->state = ST_PREPARED;
            pthread_mutex_unlock(&p->lock);
            if (request == 2) {
                post(env, p, MEDIA_INFO, MEDIA_INFO_RELOADED, 0, NULL);
            } else {
                post(env, p, MEDIA_BUFFERING_UPDATE, (int) duration, 0, NULL);
                post(env, p, MEDIA_PREPARED, 0, 0, NULL);
                if (auto_start) post(env, p, MEDIA_INFO, MEDIA_INFO_START_ON_PREPARED, 0, NULL);
            }
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if (p->started_at_ms >= 0 && !p->rendered) {
            p->rendered = 1;
            pthread_mutex_unlock(&p->lock);
            post(env, p, MEDIA_INFO, MEDIA_INFO_VIDEO_RENDERING_START, 0, NULL);
            pthread_mutex_lock(&p->lock);
            continue;
        }
        if (p->started_at_ms >= 0 && p->duration_ms > 0) {
            long long left = (long long) ((p->duration_ms - position_locked(p)) / p->playback_rate);
            if (left <= 0) {
                p->loops_done++;
                if (p->loop_count == 0 || p->loops_done < p->loop_count) {
                    p->pos_base_ms = 0;
                    p->started_at_ms = now_ms();
                    continue;
                }
                p->pos_base_ms = p->duration_ms;
                p->started_at_ms = -1;
                p->state = ST_COMPLETED;
                pthread_mutex_unlock(&p->lock);
                post(env, p, MEDIA_PLAYBACK_COMPLETE, 0, 0, NULL);
                pthread_mutex_lock(&p->lock);
                continue;
            }
            struct timespec until;
            clock_gettime(CLOCK_REALTIME, &until);
            long long ns = until.tv_nsec + (left % 1000) * 1000000LL;
            until.tv_sec += left / 1000 + ns / 1000000000LL;
            until.tv_nsec = ns % 1000000000LL;
            pthread_cond_timedwait(&p->cond, &p->lock, &until);
        } else {
            pthread_cond_wait(&p->cond, &p->lock);
        }
    }
    pthread_mutex_unlock(&p->lock);
    /* released: the worker lets go of the player (release does not wait for an open in progress) */
    clear_source(env, p);
    (*env)->DeleteGlobalRef(env, p->weak_this);
    free(p->headers); free(p->user_agent); free(p->log_path); free(p->counter_act); free(p->counter_channel);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->cond);
    free(p);
    (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

/* ---------------------------------------------------------------- lifecycle */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_##name
#define PLAYER_OR(value) Player *p = get_player(env, thiz); if (p == NULL) return value

JNI(void, native_1init)(JNIEnv *env, jclass clazz) {
    (*env)->GetJavaVM(env, &g_vm);
    g_class = (*env)->NewGlobalRef(env, clazz);
    g_native_player = (*env)->GetFieldID(env, clazz, "mNativeMediaPlayer", "J");
    g_post_event = (*env)->GetStaticMethodID(env, clazz, "postEventFromNative",
                                             "(Ljava/lang/Object;IIILjava/lang/Object;)V");
}

JNI(void, native_1setup)(JNIEnv *env, jobject thiz, jobject weak_this) {
    Player *p = calloc(1, sizeof(Player));
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    p->weak_this = (*env)->NewGlobalRef(env, weak_this);
    p->fd = -1;
    p->started_at_ms = -1;
    p->loop_count = 1;
    p->timeout_ms = 40000;
    p->volume_left = p->volume_right = 1.0f;
    p->playback_rate = 1.0f;
    p->audio_session = __sync_fetch_and_add(&g_session_ids, 1);
    pthread_create(&p->thread, NULL, worker, p);
    pthread_detach(p->thread);
    (*env)->SetLongField(env, thiz, g_native_player, (jlong) (intptr_t) p);
}


JNI(void, _1release)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    (*env)->SetLongField(env, thiz, g_native_player, 0);
    pthread_mutex_lock(&p->lock);
    p->quit = 1;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

JNI(void, native_1finalize)(JNIEnv *env, jobject thiz) {
    Java_com_ksyun_media_player_KSYMediaPlayer__1release(env, thiz);
}

JNI(void, _1reset)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    clear_source(env, p);
    p->generation++;
    p->open_request = 0;
    p->state = ST_IDLE;
    p->duration_ms = p->pos_base_ms = 0;
    p->started_at_ms = -1;
    p->rendered = p->loops_done = 0;
    p->dns_ms = p->connect_ms = p->first_data_ms = p->http_code = 0;
    p->server_ip[0] = 0;
    p->download_bytes = 0;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

static void set_source(JNIEnv *env, jobject thiz, char *source, int fd, long long length, jobject ds) {
    Player *p = get_player(env, thiz);
    if (p == NULL) { free(source); return; }
    pthread_mutex_lock(&p->lock);
    clear_source(env, p);
    p->source = source;
    p->fd = fd;
    p->fd_length = length;
    p->data_source = ds ? (*env)->NewGlobalRef(env, ds) : NULL;
    p->state = ST_INITIALIZED;
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1setDataSource__Ljava_lang_String_2_3Ljava_lang_String_2_3Ljava_lang_String_2)(
        JNIEnv *env, jobject thiz, jstring path, jobjectArray keys, jobjectArray values) {
    if (path == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "null path");
        return;
    }
    set_source(env, thiz, dup_jstring(env, path), -1, 0, NULL);
}

JNI(void, _1setDataSourceFd)(JNIEnv *env, jobject thiz, jint fd, jlong offset, jlong length) {
    set_source(env, thiz, NULL, fd, length, NULL);
}

JNI(void, _1setDataSource__Lcom_ksyun_media_player_misc_IMediaDataSource_2)(JNIEnv *env, jobject thiz, jobject ds) {
    set_source(env, thiz, NULL, -1, 0, ds);
}

JNI(void, _1prepareAsync)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    if (p->state == ST_IDLE) {
        pthread_mutex_unlock(&p->lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "no data source");
        return;
    }
    p->state = ST_PREPARING;
    p->open_request = 1;
    p->generation++;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1reload)(JNIEnv *env, jobject thiz, jstring url, jboolean flush) {
    PLAYER_OR();
    char *source = dup_jstring(env, url);
    pthread_mutex_lock(&p->lock);
    clear_source(env, p);
    p->source = source;
    p->open_request = 2;
    p->generation++;
    if (flush) p->pos_base_ms = 0;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1start)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    if (p->state == ST_PREPARED || p->state == ST_PAUSED || p->state == ST_COMPLETED) {
        if (p->state == ST_COMPLETED) { p->pos_base_ms = 0; p->loops_done = 0; }
        p->state = ST_STARTED;
        p->started_at_ms = now_ms();
        pthread_cond_signal(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1pause)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    if (p->state == ST_STARTED) {
        p->pos_base_ms = position_locked(p);
        p->started_at_ms = -1;
        p->state = ST_PAUSED;
        pthread_cond_signal(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1stop)(JNIEnv *env, jobject thiz) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    p->pos_base_ms = position_locked(p);
    p->started_at_ms = -1;
    p->state = ST_STOPPED;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
}

JNI(void, seekTo)(JNIEnv *env, jobject thiz, jlong msec) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    if (msec < 0) msec = 0;
    if (p->duration_ms > 0 && msec > p->duration_ms) msec = p->duration_ms;
    p->pos_base_ms = msec;
    if (p->started_at_ms >= 0) p->started_at_ms = now_ms();
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
    post(env, p, MEDIA_SEEK_COMPLETE, 0, 0, NULL);
}

JNI(jboolean, isPlaying)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(JNI_FALSE);
    pthread_mutex_lock(&p->lock);
    jboolean playing = p->started_at_ms >= 0;
    pthread_mutex_unlock(&p->lock);
    return playing;
}

JNI(jlong, getCurrentPosition)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(0);
    pthread_mutex_lock(&p->lock);
    long long pos = position_locked(p);
    pthread_mutex_unlock(&p->lock);
    return pos;
}

JNI(jlong, getDuration)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(0);
    return p->duration_ms;
}

JNI(jint, getAudioSessionId)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(0);
    return p->audio_session;
}

JNIEXPORT jstring JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_getVersion(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, "1.0.0");
}

/* ---------------------------------------------------------------- settings */

JNI(void, setVolume)(JNIEnv *env, jobject thiz, jfloat left, jfloat right) {
    PLAYER_OR();
    p->volume_left = left;
    p->volume_right = right;
}

JNI(void, _1setLoopCount)(JNIEnv *env, jobject thiz, jint count) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    p->loop_count = count < 0 ? 1 : count;
    p->loops_done = 0;
    pthread_mutex_unlock(&p->lock);
}

JNI(jint, _1getLoopCount)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(1);
    return p->loop_count;
}

JNI(void, _1setOption__ILjava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jobject thiz, jint category,
                                                                 jstring name, jstring value) {
    PLAYER_OR();
    char *key = dup_jstring(env, name);
    if (key == NULL) return;
    pthread_mutex_lock(&p->lock);
    if (strcmp(key, "headers") == 0) set_string(&p->headers, dup_jstring(env, value));
    else if (strcmp(key, "user-agent") == 0) set_string(&p->user_agent, dup_jstring(env, value));
    pthread_mutex_unlock(&p->lock);
    free(key);
}

JNI(void, _1setOption__ILjava_lang_String_2J)(JNIEnv *env, jobject thiz, jint category, jstring name, jlong value) {
    PLAYER_OR();
    char *key = dup_jstring(env, name);
    if (key == NULL) return;
    pthread_mutex_lock(&p->lock);
    if (strcmp(key, "start-on-prepared") == 0) p->start_on_prepared = value != 0;
    pthread_mutex_unlock(&p->lock);
    free(key);
}

JNI(void, _1setVideoSurface)(JNIEnv *env, jobject thiz, jobject surface) {
    PLAYER_OR();
    p->has_surface = surface != NULL;
}

JNI(void, _1setSurfaceTexture)(JNIEnv *env, jobject thiz, jobject texture) {
    PLAYER_OR();
    p->has_surface = texture != NULL;
}

JNI(void, _1setBufferSize)(JNIEnv *env, jobject thiz, jint size) { PLAYER_OR(); p->buffer_size = size; }
JNI(void, _1setCodecFlag)(JNIEnv *env, jobject thiz, jint flag) { PLAYER_OR(); p->codec_flag = flag; }
JNI(void, _1setVideoScalingMode)(JNIEnv *env, jobject thiz, jint mode) { PLAYER_OR(); p->scaling_mode = mode; }
JNI(void, _1setTimeout)(JNIEnv *env, jobject thiz, jint ms) { PLAYER_OR(); p->timeout_ms = ms; }
JNI(void, _1setPlayerMute)(JNIEnv *env, jobject thiz, jint mute) { PLAYER_OR(); p->mute = mute; }
JNI(void, _1setStreamSelected)(JNIEnv *env, jobject thiz, jint stream, jboolean select) { PLAYER_OR(); }

JNI(jboolean, _1setRotateDegree)(JNIEnv *env, jobject thiz, jint degree) {
    PLAYER_OR(JNI_FALSE);
    if (degree % 90 != 0) return JNI_FALSE;
    p->rotate = degree;
    return JNI_TRUE;
}

JNI(void, _1setCounterInfo)(JNIEnv *env, jobject thiz, jstring act, jstring channel) {
    PLAYER_OR();
    set_string(&p->counter_act, dup_jstring(env, act));
    set_string(&p->counter_channel, dup_jstring(env, channel));
}

JNI(void, _1setPropertyString)(JNIEnv *env, jobject thiz, jint property, jstring value) {
    PLAYER_OR();
    if (property == 50002) set_string(&p->log_path, dup_jstring(env, value));
}

JNI(void, _1setPropertyFloat)(JNIEnv *env, jobject thiz, jint property, jfloat value) {
    PLAYER_OR();
    pthread_mutex_lock(&p->lock);
    if (property == 10003 && value > 0) {
        p->pos_base_ms = position_locked(p);
        if (p->started_at_ms >= 0) p->started_at_ms = now_ms();
        p->playback_rate = value;
        pthread_cond_signal(&p->cond);
    } else if (property == 40003) {
        p->buffer_time_max = value;
    }
    pthread_mutex_unlock(&p->lock);
}

JNI(void, _1setPropertyLong)(JNIEnv *env, jobject thiz, jint property, jlong value) { PLAYER_OR(); }

/* ---------------------------------------------------------------- queries */

JNI(jfloat, _1getPropertyFloat)(JNIEnv *env, jobject thiz, jint property, jfloat fallback) {
    PLAYER_OR(fallback);
    switch (property) {
        case 10001: case 10002: return p->started_at_ms >= 0 ? 25.0f : 0.0f;
        case 10003: return p->playback_rate;
        case 40003: return p->buffer_time_max;
        default: return fallback;
    }
}

JNI(jlong, _1getPropertyLong)(JNIEnv *env, jobject thiz, jint property, jlong fallback) {
    PLAYER_OR(fallback);
    pthread_mutex_lock(&p->lock);
    long long pos = position_locked(p), cached = p->duration_ms > pos ? p->duration_ms - pos : 0;
    jlong value = fallback;
    switch (property) {
        case 20001: value = 0; break;
        case 20002: value = 1; break;
        case 20003: case 20004: value = 1; break;                   /* avcodec */
        case 20005: case 20006: value = cached; break;
        case 20007: case 20008: value = cached * BYTES_PER_SECOND / 1000; break;
        case 20009: case 20010: value = cached / 40; break;
        case 20030: value = pos; break;
        case 20031: value = 0; break;
        case 40001: value = pos * BYTES_PER_SECOND / 1000; break;
        case 40002: value = p->download_bytes; break;
    }
    pthread_mutex_unlock(&p->lock);
    return value;
}

JNI(jstring, _1getPropertyString)(JNIEnv *env, jobject thiz, jint property) {
    PLAYER_OR(NULL);
    if (property == 50001 && p->server_ip[0]) return (*env)->NewStringUTF(env, p->server_ip);
    if (property == 50002 && p->log_path) return (*env)->NewStringUTF(env, p->log_path);
    return NULL;
}

static jobject new_bundle(JNIEnv *env, jclass *bundle_class) {
    *bundle_class = (*env)->FindClass(env, "android/os/Bundle");
    return (*env)->NewObject(env, *bundle_class, (*env)->GetMethodID(env, *bundle_class, "<init>", "()V"));
}

static void bundle_put_int(JNIEnv *env, jclass c, jobject b, const char *key, int value) {
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, c, "putInt", "(Ljava/lang/String;I)V"), k, value);
    (*env)->DeleteLocalRef(env, k);
}

static void bundle_put_long(JNIEnv *env, jclass c, jobject b, const char *key, long long value) {
    jstring k = (*env)->NewStringUTF(env, key);
    (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, c, "putLong", "(Ljava/lang/String;J)V"), k, (jlong) value);
    (*env)->DeleteLocalRef(env, k);
}

/* stream id: the last path segment of the source, without its extension and query */
JNI(jobject, _1getMediaMeta)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(NULL);
    if (p->state < ST_PREPARED) return NULL;
    jclass c;
    jobject b = new_bundle(env, &c);
    bundle_put_int(env, c, b, "http_first_data_time", p->first_data_ms);
    bundle_put_int(env, c, b, "http_connect_time", p->connect_ms);
    bundle_put_int(env, c, b, "analyze_dns_time", p->dns_ms);
    bundle_put_int(env, c, b, "http_code", p->http_code);
    bundle_put_long(env, c, b, "duration_us", p->duration_ms * 1000);
    if (p->source) {
        char id[256];
        const char *slash = strrchr(p->source, '/');
        snprintf(id, sizeof(id), "%s", slash ? slash + 1 : p->source);
        id[strcspn(id, ".?")] = 0;
        jstring k = (*env)->NewStringUTF(env, "stream_id"), v = (*env)->NewStringUTF(env, id);
        (*env)->CallVoidMethod(env, b, (*env)->GetMethodID(env, c, "putString", "(Ljava/lang/String;Ljava/lang/String;)V"), k, v);
    }
    return b;
}

JNI(jobject, _1getQosInfo)(JNIEnv *env, jobject thiz) {
    PLAYER_OR(NULL);
    pthread_mutex_lock(&p->lock);
    long long pos = position_locked(p), cached = p->duration_ms > pos ? p->duration_ms - pos : 0;
    long long downloaded = p->download_bytes;
    pthread_mutex_unlock(&p->lock);
    jclass c;
    jobject b = new_bundle(env, &c);
    bundle_put_int(env, c, b, "video_buffer_time", (int) cached);
    bundle_put_int(env, c, b, "audio_buffer_time", (int) cached);
    bundle_put_int(env, c, b, "video_buffer_byte", (int) (cached * BYTES_PER_SECOND / 1000));
    bundle_put_long(env, c, b, "total_data_bytes", downloaded);
    bundle_put_long(env, c, b, "video_total_data_size", downloaded);
    return b;
}

JNI(jstring, _1getLinkLatencyInfo)(JNIEnv *env, jobject thiz, jstring play_id) {
    PLAYER_OR(NULL);
    char *id = dup_jstring(env, play_id), json[512];
    snprintf(json, sizeof(json), "{\"type\":100,\"body_type\":\"linkLatency\",\"playId\":\"%s\",\"dnsDt\":%d,"
             "\"connectDt\":%d,\"respDt\":%d,\"serverIp\":\"%s\"}", id ? id : "", p->dns_ms, p->connect_ms,
             p->first_data_ms, p->server_ip);
    free(id);
    return (*env)->NewStringUTF(env, json);
}

/* the stand-in decodes nothing: no codec, no frame, no PCM */
JNI(jstring, _1getVideoCodecInfo)(JNIEnv *env, jobject thiz) { return NULL; }
JNI(jstring, _1getAudioCodecInfo)(JNIEnv *env, jobject thiz) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_ksyun_media_player_KSYMediaPlayer__1getColorFormatName(JNIEnv *env, jclass c, jint f) {
    return NULL;
}
JNI(void, _1getScreenShot)(JNIEnv *env, jobject thiz, jobject bitmap) { }
JNIEXPORT void JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_native_1setPCMBuffer(JNIEnv *env, jclass c, jlong player,
                                                                                     jobject buffer) { }
JNI(void, native_1enableVideoRawDataCallback)(JNIEnv *env, jobject thiz, jboolean enable) { }
JNI(void, native_1addVideoRawBuffer)(JNIEnv *env, jobject thiz, jbyteArray buffer) { }
JNI(void, native_1message_1loop)(JNIEnv *env, jobject thiz, jobject weak_this) { }
JNIEXPORT void JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_native_1setLogLevel(JNIEnv *env, jclass c, jint level) { }
JNIEXPORT void JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_native_1profileBegin(JNIEnv *env, jclass c, jstring n) { }
JNIEXPORT void JNICALL Java_com_ksyun_media_player_KSYMediaPlayer_native_1profileEnd(JNIEnv *env, jclass c) { }
