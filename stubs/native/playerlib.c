/*
 * Stand-in for the native RTC engine libplayerlib.so (the six native methods of
 * com.pelnevia.playerlib.rtc.PlayerRtcEngine); a plain stand-in, not an RTC engine: no media is sent
 * or received. It keeps each instance's session config, builds plain SDP answers from that config and
 * the stored remote offer, and writes to its log file what reaches it, each upstream packet in hex, so
 * that a run or a test can see it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

enum { kOffer = 0, kAnswer = 1 };
enum { kH264 = 0, kH265 = 1 };

typedef struct {
    long long session_id;
    int codecs[8];
    int codec_count;
    int channels;
    int sample_rate;
    char label[64];
    char *remote;
    int remote_type;
    long packets;
} Engine;

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_file;
static int log_level;

/* level: 0 verbose, 1 info, 2 warning, 3 error (RtcConfigUtil.LogLevel) */
static void log_line(int level, const char *fmt, ...) {
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL && level >= log_level) {
        time_t now = time(NULL);
        char stamp[32];
        strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
        fprintf(log_file, "%s [playerlib] ", stamp);
        va_list args;
        va_start(args, fmt);
        vfprintf(log_file, fmt, args);
        va_end(args);
        fputc('\n', log_file);
        fflush(log_file);
    }
    pthread_mutex_unlock(&log_lock);
}

/* A growing string for the SDP being built. */
typedef struct {
    char *data;
    size_t len, cap;
} Buf;

static void buf_add(Buf *b, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    int n = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    va_start(args, fmt);
    vsnprintf(b->data + b->len, n + 1, fmt, args);
    va_end(args);
    b->len += n;
}

/* The text after "key": in a flat read of the config JSON, or NULL. */
static const char *json_value(const char *json, const char *key) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *p = strstr(json, pattern);
    return p == NULL ? NULL : p + strlen(pattern);
}

static long long json_number(const char *json, const char *key, long long fallback) {
    const char *p = json_value(json, key);
    return p == NULL ? fallback : strtoll(p, NULL, 10);
}

static Engine *engine_of(jlong handle) {
    return (Engine *) (intptr_t) handle;
}

static int has_codec(const Engine *e, int codec) {
    for (int i = 0; i < e->codec_count; i++) {
        if (e->codecs[i] == codec) return 1;
    }
    return 0;
}

/* One m= section of the remote offer. */
typedef struct {
    char media[16], proto[48], mid[16], direction[16];
    int pts[16], pt_count;
    char names[16][16];
    int rates[16], chans[16];
    int sctp_port;
} Section;

static int accepts(const Engine *e, const Section *s, int i) {
    if (strcmp(s->media, "video") == 0) {
        return (strcasecmp(s->names[i], "H264") == 0 && has_codec(e, kH264))
               || ((strcasecmp(s->names[i], "H265") == 0 || strcasecmp(s->names[i], "HEVC") == 0) && has_codec(e, kH265));
    }
    if (strcmp(s->media, "audio") == 0) {
        return strcasecmp(s->names[i], "opus") == 0 && s->rates[i] == e->sample_rate;
    }
    return 0;
}

static void add_answer_section(Buf *b, const Engine *e, const Section *s) {
    if (strcmp(s->media, "application") == 0) {
        buf_add(b, "m=application 9 %s webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\n", s->proto);
        if (s->mid[0]) buf_add(b, "a=mid:%s\r\n", s->mid);
        buf_add(b, "a=sctp-port:%d\r\n", s->sctp_port > 0 ? s->sctp_port : 5000);
        return;
    }
    int kept[16], count = 0;
    for (int i = 0; i < s->pt_count; i++) {
        if (accepts(e, s, i)) kept[count++] = i;
    }
    // A section with no codec this engine takes is rejected with port 0, as SDP answers do.
    buf_add(b, "m=%s %d %s", s->media, count > 0 ? 9 : 0, s->proto);
    if (count == 0) buf_add(b, " %d", s->pt_count > 0 ? s->pts[0] : 0);
    for (int i = 0; i < count; i++) buf_add(b, " %d", s->pts[kept[i]]);
    buf_add(b, "\r\nc=IN IP4 0.0.0.0\r\n");
    if (s->mid[0]) buf_add(b, "a=mid:%s\r\n", s->mid);
    int sends = strcmp(s->direction, "sendonly") == 0 || strcmp(s->direction, "sendrecv") == 0;
    buf_add(b, "a=%s\r\n", count > 0 && sends ? "recvonly" : "inactive");
    for (int i = 0; i < count; i++) {
        int k = kept[i];
        buf_add(b, "a=rtpmap:%d %s/%d", s->pts[k], s->names[k], s->rates[k]);
        if (s->chans[k] > 0) buf_add(b, "/%d", s->chans[k]);
        buf_add(b, "\r\n");
    }
}

/* An answer to the stored remote offer: each of its sections, with the codecs this engine takes. */
static char *create_answer(const Engine *e) {
    Buf b = {0};
    buf_add(&b, "v=0\r\no=- %lld 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n", e->session_id);
    buf_add(&b, "a=ice-ufrag:%08llx\r\na=ice-pwd:playerlib%016llx\r\na=setup:active\r\n",
            (unsigned long long) e->session_id, (unsigned long long) (intptr_t) e);
    char *copy = strdup(e->remote);
    Section s;
    int open = 0;
    char *save = NULL;
    for (char *line = strtok_r(copy, "\n", &save); line != NULL; line = strtok_r(NULL, "\n", &save)) {
        line[strcspn(line, "\r")] = 0;
        if (strncmp(line, "a=group:", 8) == 0 && !open) {
            buf_add(&b, "%s\r\n", line);
        } else if (strncmp(line, "m=", 2) == 0) {
            if (open) add_answer_section(&b, e, &s);
            memset(&s, 0, sizeof s);
            strcpy(s.direction, "sendrecv");
            open = 1;
            int offset = 0;
            sscanf(line + 2, "%15s %*d %47s %n", s.media, s.proto, &offset);
            for (char *p = line + 2 + offset; *p && s.pt_count < 16;) {
                char *end;
                long pt = strtol(p, &end, 10);
                if (end == p) break;
                s.pts[s.pt_count++] = (int) pt;
                p = end;
            }
        } else if (open && strncmp(line, "a=rtpmap:", 9) == 0) {
            int pt, rate = 0, chans = 0;
            char name[16] = "";
            if (sscanf(line + 9, "%d %15[^/]/%d/%d", &pt, name, &rate, &chans) >= 2) {
                for (int i = 0; i < s.pt_count; i++) {
                    if (s.pts[i] == pt) {
                        strcpy(s.names[i], name);
                        s.rates[i] = rate;
                        s.chans[i] = chans;
                    }
                }
            }
        } else if (open && strncmp(line, "a=mid:", 6) == 0) {
            snprintf(s.mid, sizeof s.mid, "%s", line + 6);
        } else if (open && strncmp(line, "a=sctp-port:", 12) == 0) {
            s.sctp_port = atoi(line + 12);
        } else if (open && (strcmp(line, "a=sendonly") == 0 || strcmp(line, "a=recvonly") == 0
                            || strcmp(line, "a=sendrecv") == 0 || strcmp(line, "a=inactive") == 0)) {
            snprintf(s.direction, sizeof s.direction, "%s", line + 2);
        }
    }
    if (open) add_answer_section(&b, e, &s);
    free(copy);
    return b.data;
}

static void make_dirs(const char *path) {
    char dir[1024];
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = 0;
            mkdir(dir, 0755);
            *p = '/';
        }
    }
    mkdir(dir, 0755);
}

JNIEXPORT void JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_initLogger(JNIEnv *env, jobject thiz, jstring module_path, jint level) {
    if (module_path == NULL) return;
    const char *dir = (*env)->GetStringUTFChars(env, module_path, NULL);
    make_dirs(dir);
    char file[1100];
    snprintf(file, sizeof file, "%s/playerlib.log", dir);
    pthread_mutex_lock(&log_lock);
    if (log_file != NULL) fclose(log_file);
    log_file = fopen(file, "a");
    log_level = level;
    pthread_mutex_unlock(&log_lock);
    log_line(1, "logger ready: %s level %d", file, (int) level);
    (*env)->ReleaseStringUTFChars(env, module_path, dir);
}

JNIEXPORT jlong JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_createInstance(JNIEnv *env, jobject thiz, jstring config) {
    if (config == NULL) return 0;
    const char *json = (*env)->GetStringUTFChars(env, config, NULL);
    Engine *e = calloc(1, sizeof(Engine));
    e->session_id = json_number(json, "session_id", 0);
    e->channels = (int) json_number(json, "num_channels", 2);
    e->sample_rate = (int) json_number(json, "sample_rate_hz", 48000);
    const char *codecs = json_value(json, "video_codecs");
    if (codecs != NULL && *codecs == '[') {
        for (const char *p = codecs + 1; *p && *p != ']' && e->codec_count < 8;) {
            char *end;
            long codec = strtol(p, &end, 10);
            if (end == p) break;
            e->codecs[e->codec_count++] = (int) codec;
            p = *end == ',' ? end + 1 : end;
        }
    }
    const char *label = json_value(json, "label");
    if (label != NULL && *label == '"') sscanf(label + 1, "%63[^\"]", e->label);
    log_line(1, "createInstance %p session_id=%lld codecs=%d channels=%d sample_rate=%d label=%s",
             (void *) e, e->session_id, e->codec_count, e->channels, e->sample_rate, e->label);
    (*env)->ReleaseStringUTFChars(env, config, json);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_destroyInstance(JNIEnv *env, jobject thiz, jlong handle) {
    Engine *e = engine_of(handle);
    if (e == NULL) return;
    log_line(1, "destroyInstance %p session_id=%lld packets=%ld", (void *) e, e->session_id, e->packets);
    free(e->remote);
    free(e);
}

JNIEXPORT jboolean JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_nativeSetRemoteDescription(JNIEnv *env, jobject thiz, jlong handle,
                                                                           jint type, jstring sdp) {
    Engine *e = engine_of(handle);
    if (e == NULL || sdp == NULL) return JNI_FALSE;
    const char *text = (*env)->GetStringUTFChars(env, sdp, NULL);
    // A description that is not SDP, or has no media section, is refused.
    int valid = strncmp(text, "v=0", 3) == 0 && strstr(text, "m=") != NULL;
    if (valid) {
        free(e->remote);
        e->remote = strdup(text);
        e->remote_type = type;
    }
    log_line(valid ? 1 : 3, "setRemoteDescription type=%d %s:\n%s", (int) type, valid ? "stored" : "refused", text);
    (*env)->ReleaseStringUTFChars(env, sdp, text);
    return valid ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_nativeCreateLocalDescription(JNIEnv *env, jobject thiz, jlong handle,
                                                                             jint type) {
    Engine *e = engine_of(handle);
    if (e == NULL) return (*env)->NewStringUTF(env, "");
    // The player only asks for an answer, and only to a stored remote offer.
    if (type != kAnswer || e->remote == NULL || e->remote_type != kOffer) {
        log_line(3, "createLocalDescription type=%d: no remote offer to answer", (int) type);
        return (*env)->NewStringUTF(env, "");
    }
    char *sdp = create_answer(e);
    log_line(1, "createLocalDescription type=%d:\n%s", (int) type, sdp);
    jstring result = (*env)->NewStringUTF(env, sdp);
    free(sdp);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_com_pelnevia_playerlib_rtc_PlayerRtcEngine_nativeInputOtherData(JNIEnv *env, jobject thiz, jlong handle,
                                                                     jbyteArray bytes, jint frame_num, jboolean moved) {
    Engine *e = engine_of(handle);
    if (e == NULL || bytes == NULL) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, bytes);
    int n = frame_num < length ? frame_num : length;
    jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
    char *hex = malloc((size_t) n * 2 + 1);
    for (int i = 0; i < n; i++) sprintf(hex + i * 2, "%02x", (unsigned char) data[i]);
    hex[n * 2] = 0;
    e->packets++;
    log_line(1, "input #%ld len=%d moved=%d %s", e->packets, n, moved ? 1 : 0, hex);
    free(hex);
    (*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
    return JNI_TRUE;
}
