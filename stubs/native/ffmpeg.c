/*
 * Stand-in for the native export engine libffmpeg.so behind the seven natives of
 * com.obsavel.videoeditor.activity.Tools. The work is done by running the system's ffmpeg and
 * ffprobe (posix_spawnp, argument vectors, no shell).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* ---------- running a tool ---------- */

typedef struct { char *v[64]; int n; } Args;

static void add(Args *a, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    if (vasprintf(&a->v[a->n], fmt, ap) >= 0)
        a->n++;
    va_end(ap);
    a->v[a->n] = NULL;
}

/* Appends words up to a NULL. */
static void words(Args *a, ...)
{
    va_list ap;
    const char *w;
    va_start(ap, a);
    while ((w = va_arg(ap, const char *)) != NULL)
        a->v[a->n++] = strdup(w);
    va_end(ap);
    a->v[a->n] = NULL;
}

static void args_free(Args *a)
{
    while (a->n > 0)
        free(a->v[--a->n]);
}

/* Starts the tool with stdout on a pipe (read end in *fd) and stdin on /dev/null. */
static pid_t spawn(Args *a, int *fd)
{
    int p[2], r;
    pid_t pid;
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t at;
    sigset_t none;
    if (pipe2(p, O_CLOEXEC))
        return -1;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_adddup2(&fa, p[1], 1);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawnattr_init(&at);
    sigemptyset(&none);
    posix_spawnattr_setsigmask(&at, &none);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK);
    r = posix_spawnp(&pid, a->v[0], &fa, &at, a->v, environ);
    posix_spawnattr_destroy(&at);
    posix_spawn_file_actions_destroy(&fa);
    close(p[1]);
    if (r) {
        close(p[0]);
        return -1;
    }
    *fd = p[0];
    return pid;
}

static int reap(pid_t pid)
{
    int st;
    while (waitpid(pid, &st, 0) < 0)
        if (errno != EINTR)
            return -1;
    return WIFEXITED(st) ? WEXITSTATUS(st) : -1;
}

/* ---------- probe ---------- */

static const struct { const char *name; int id; } audio_ids[] = {
    {"pcm_s16le", 65536}, {"amr_nb", 73728}, {"mp2", 86016}, {"mp3", 86017}, {"aac", 86018},
    {"ac3", 86019}, {"vorbis", 86021}, {"wmav2", 86024}, {"flac", 86028},
};

/* AVCodecID of an audio codec; -1 for one outside the table. */
static int audio_id(const char *name)
{
    for (size_t i = 0; i < sizeof audio_ids / sizeof audio_ids[0]; i++)
        if (!strcmp(name, audio_ids[i].name))
            return audio_ids[i].id;
    return -1;
}

typedef struct { char type[8], codec[32]; int w, h, pic, rot; } Stream;

/* Takes the first video stream that is not cover art and the first audio stream. */
static void take(Stream *s, int v[6])
{
    if (!strcmp(s->type, "video") && !s->pic && !v[0]) {
        int r = ((-s->rot % 360) + 360) % 360;  /* clockwise, as a "rotate" tag */
        v[0] = r % 180 ? s->h : s->w;
        v[1] = r % 180 ? s->w : s->h;
        v[2] = r;
    } else if (!strcmp(s->type, "audio") && !v[4]) {
        v[4] = 1;
        v[5] = audio_id(s->codec);
    }
    memset(s, 0, sizeof *s);
}

/* Parses ffprobe's flat output into the probe array. */
static void parse(char *out, int v[6])
{
    Stream s = {0};
    int idx = -1;
    char *save;
    for (char *line = strtok_r(out, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
        char *eq = strchr(line, '='), *val, *key;
        if (!eq)
            continue;
        *eq = 0;
        val = eq + 1;
        if (*val == '"') {
            val++;
            val[strcspn(val, "\"")] = 0;
        }
        if (!strcmp(line, "format.duration")) {
            v[3] = (int) (atof(val) * 1000 + 0.5);
        } else if (!strncmp(line, "streams.stream.", 15)) {
            int i = (int) strtol(line + 15, &key, 10);
            if (i != idx && idx >= 0)
                take(&s, v);
            idx = i;
            key++;
            if (!strcmp(key, "codec_type"))
                snprintf(s.type, sizeof s.type, "%s", val);
            else if (!strcmp(key, "codec_name"))
                snprintf(s.codec, sizeof s.codec, "%s", val);
            else if (!strcmp(key, "width"))
                s.w = atoi(val);
            else if (!strcmp(key, "height"))
                s.h = atoi(val);
            else if (!strcmp(key, "disposition.attached_pic"))
                s.pic = atoi(val);
            else if (strstr(key, ".rotation"))
                s.rot = atoi(val);
        }
    }
    if (idx >= 0)
        take(&s, v);
}

#define CACHE 32
static struct { char *path; struct timespec mtime; off_t size; int v[6]; } cache[CACHE];
static int cache_next;
static pthread_mutex_t cache_mu = PTHREAD_MUTEX_INITIALIZER;

/* {w, h (display), rotation, duration ms, has audio, audio codec id}; zeros on failure. */
static void probe(const char *path, int v[6])
{
    struct stat st;
    Args a = {0};
    char *out = NULL, buf[4096];
    size_t len = 0;
    int fd, r, i;
    pid_t pid;
    memset(v, 0, 6 * sizeof(int));
    if (!path || stat(path, &st))
        return;
    pthread_mutex_lock(&cache_mu);
    for (i = 0; i < CACHE; i++)
        if (cache[i].path && !strcmp(cache[i].path, path) && cache[i].size == st.st_size
                && cache[i].mtime.tv_sec == st.st_mtim.tv_sec && cache[i].mtime.tv_nsec == st.st_mtim.tv_nsec) {
            memcpy(v, cache[i].v, sizeof cache[i].v);
            pthread_mutex_unlock(&cache_mu);
            return;
        }
    pthread_mutex_unlock(&cache_mu);

    words(&a, "ffprobe", "-v", "quiet", "-show_entries",
          "format=duration:stream=codec_type,codec_name,width,height"
          ":stream_disposition=attached_pic:stream_side_data=rotation",
          "-of", "flat", path, NULL);
    pid = spawn(&a, &fd);
    args_free(&a);
    if (pid < 0)
        return;
    while ((r = read(fd, buf, sizeof buf)) != 0) {
        if (r < 0 && errno == EINTR)
            continue;
        if (r < 0)
            break;
        out = realloc(out, len + r + 1);
        memcpy(out + len, buf, r);
        len += r;
    }
    close(fd);
    if (reap(pid) == 0 && out) {
        out[len] = 0;
        parse(out, v);
    }
    free(out);
    if (v[3] <= 0 && v[0] <= 0) {
        memset(v, 0, 6 * sizeof(int));
        return;
    }
    pthread_mutex_lock(&cache_mu);
    i = cache_next++ % CACHE;
    free(cache[i].path);
    cache[i].path = strdup(path);
    cache[i].mtime = st.st_mtim;
    cache[i].size = st.st_size;
    memcpy(cache[i].v, v, sizeof cache[i].v);
    pthread_mutex_unlock(&cache_mu);
}

/* ---------- export job state ---------- */

static pthread_mutex_t job_mu = PTHREAD_MUTEX_INITIALIZER;  /* one export at a time */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;      /* guards the fields below */
static pthread_cond_t idle_cv = PTHREAD_COND_INITIALIZER;
static pid_t child;            /* ffmpeg of the running export, 0 if none */
static int busy, aborted;
static unsigned gen;           /* counts export calls */
/* ms of the output timeline: total length, finished steps, done (only rises) */
static long long total, base, done;

/* Runs one ffmpeg step whose output is step ms long, feeding progress; 0 on success. */
static int ff(Args *a, long long step)
{
    char line[256];
    siginfo_t si;
    FILE *f;
    int fd, r;
    pid_t pid;
    pthread_mutex_lock(&mu);
    pid = aborted ? -1 : spawn(a, &fd);
    child = pid > 0 ? pid : 0;
    pthread_mutex_unlock(&mu);
    if (pid < 0)
        return -1;
    f = fdopen(fd, "r");
    while (fgets(line, sizeof line, f)) {
        long long ms;
        if (strncmp(line, "out_time_us=", 12))
            continue;
        ms = atoll(line + 12) / 1000;
        if (ms > step)
            ms = step;
        pthread_mutex_lock(&mu);
        if (base + ms > done)
            done = base + ms;
        pthread_mutex_unlock(&mu);
    }
    fclose(f);
    while (waitid(P_PID, pid, &si, WEXITED | WNOWAIT) < 0 && errno == EINTR)
        ;
    pthread_mutex_lock(&mu);
    child = 0;  /* cleared before reaping, so an abort never signals a reused pid */
    pthread_mutex_unlock(&mu);
    r = reap(pid);
    pthread_mutex_lock(&mu);
    base += step;
    if (r == 0 && done < base)
        done = base;
    r = r || aborted;
    pthread_mutex_unlock(&mu);
    return r;
}

/* ---------- the edit record ---------- */

typedef struct {
    int editType, trimMode, audioOnly, w, h, trimTotalNum;
    int nts, ntd, nss, nsd, nin, nto, nso, nmo;
    int *ts, *td, *ss, *sd;
    char **in, **to, **so, **mo;
} Edit;

static int get_int(JNIEnv *e, jobject o, const char *name)
{
    return (*e)->GetIntField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "I"));
}

static int *get_ints(JNIEnv *e, jobject o, const char *name, int *n)
{
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "[I");
    jintArray arr = (*e)->GetObjectField(e, o, f);
    int *r;
    *n = arr ? (*e)->GetArrayLength(e, arr) : 0;
    r = calloc(*n + 1, sizeof(int));
    if (arr)
        (*e)->GetIntArrayRegion(e, arr, 0, *n, r);
    return r;
}

static char **get_strs(JNIEnv *e, jobject o, const char *name, int *n)
{
    jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), name, "Ljava/util/ArrayList;");
    jobject list = (*e)->GetObjectField(e, o, f);
    jclass lc = (*e)->FindClass(e, "java/util/ArrayList");
    jmethodID get = (*e)->GetMethodID(e, lc, "get", "(I)Ljava/lang/Object;");
    char **r;
    *n = list ? (*e)->CallIntMethod(e, list, (*e)->GetMethodID(e, lc, "size", "()I")) : 0;
    r = calloc(*n + 1, sizeof(char *));
    for (int i = 0; i < *n; i++) {
        jstring s = (*e)->CallObjectMethod(e, list, get, i);
        const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
        r[i] = c ? strdup(c) : NULL;
        if (c)
            (*e)->ReleaseStringUTFChars(e, s, c);
        (*e)->DeleteLocalRef(e, s);
    }
    return r;
}

static void read_edit(JNIEnv *e, jobject o, Edit *d)
{
    d->editType = get_int(e, o, "editType");
    d->trimMode = get_int(e, o, "trimMode");
    d->audioOnly = get_int(e, o, "trimOnlyAudioOrNot");
    d->w = get_int(e, o, "compressWidth");
    d->h = get_int(e, o, "compressHeight");
    d->trimTotalNum = get_int(e, o, "trimTotalNum");
    d->ts = get_ints(e, o, "trimStartTime", &d->nts);
    d->td = get_ints(e, o, "trimDuration", &d->ntd);
    d->ss = get_ints(e, o, "splitStartTime", &d->nss);
    d->sd = get_ints(e, o, "splitDuration", &d->nsd);
    d->in = get_strs(e, o, "inputFilePath", &d->nin);
    d->to = get_strs(e, o, "trimFilePath", &d->nto);
    d->so = get_strs(e, o, "splitOutputFilePath", &d->nso);
    d->mo = get_strs(e, o, "mergeOutputFilePath", &d->nmo);
}

static void free_strs(char **s, int n)
{
    for (int i = 0; i < n; i++)
        free(s[i]);
    free(s);
}

static void free_edit(Edit *d)
{
    free(d->ts); free(d->td); free(d->ss); free(d->sd);
    free_strs(d->in, d->nin); free_strs(d->to, d->nto);
    free_strs(d->so, d->nso); free_strs(d->mo, d->nmo);
}

/* ---------- plan: outputs made of input ranges ---------- */

typedef struct { const char *in; long long start, len; int to_end; } Seg;
typedef struct { const char *path; Seg *seg; int n; long long len; } Out;

enum { COPY, ENCODE, MP3 };

/* Adds [start, start+dur) of in, clipped to the file; dur <= 0 means to the end. */
static void add_seg(Out *o, const char *in, long long start, long long dur)
{
    int v[6];
    probe(in, v);
    if (start < 0)
        start = 0;
    if (start >= v[3])
        return;
    Seg *s = &o->seg[o->n++];
    s->in = in;
    s->start = start;
    s->to_end = dur <= 0 || start + dur >= v[3];
    s->len = s->to_end ? v[3] - start : dur;
    o->len += s->len;
}

/* Fills outs from the record; returns their number, 0 when there is nothing to write. */
static int plan(Edit *d, Out *outs)
{
    int n = 0, i;
    const char *in = d->nin > 0 ? d->in[0] : NULL;
    if (d->editType == 1) {  /* split */
        for (i = 0; i < d->nso && i < 2 && i < d->nss && i < d->nsd; i++) {
            outs[n].path = d->so[i];
            outs[n].seg = calloc(1, sizeof(Seg));
            add_seg(&outs[n++], in, d->ss[i], d->sd[i]);
        }
    } else if (d->editType == 2) {  /* merge */
        outs[n].path = d->nmo > 0 ? d->mo[0] : NULL;
        outs[n].seg = calloc(d->nin + 1, sizeof(Seg));
        for (i = 0; i < d->nin; i++)
            add_seg(&outs[n], d->in[i], 0, 0);
        n++;
    } else {
        outs[n].path = d->nto > 0 ? d->to[0] : NULL;
        outs[n].seg = calloc(d->nts + 2, sizeof(Seg));
        if (d->editType == 5) {  /* multi-trim: the ranges in order */
            for (i = 0; i < d->trimTotalNum && i < d->nts && i < d->ntd; i++)
                add_seg(&outs[n], in, d->ts[i], d->td[i]);
        } else if (d->trimMode == 1) {  /* remove [start, start+dur) */
            if (d->ts[0] > 0)
                add_seg(&outs[n], in, 0, d->ts[0]);
            if (d->td[0] > 0)
                add_seg(&outs[n], in, (long long) d->ts[0] + d->td[0], 0);
        } else {  /* keep [start, start+dur) */
            add_seg(&outs[n], in, d->ts[0], d->td[0]);
        }
        n++;
    }
    for (i = 0; i < n; i++)
        if (!outs[i].path || outs[i].n == 0)
            return 0;
    return n;
}

/* Temp file beside the output, hidden: <dir>/.<name>.txt for the list, .<name>.<i>.mkv|mp3 for pieces */
static char *tmp_path(const char *out, int i, int mode)
{
    const char *slash = strrchr(out, '/');
    char *p;
    int dl = slash ? (int) (slash - out + 1) : 0;
    int r = i < 0 ? asprintf(&p, "%.*s.%s.txt", dl, out, out + dl)
                  : asprintf(&p, "%.*s.%s.%d.%s", dl, out, out + dl, i, mode == MP3 ? "mp3" : "mkv");
    return r < 0 ? NULL : p;
}

/* One ffmpeg run that writes seg s to dst. */
static int write_seg(Seg *s, const char *dst, int mode, int w, int h, int pad)
{
    Args a = {0};
    int v[6], r;
    probe(s->in, v);
    /* a failed copy is retried as an encode, so its errors are not shown */
    words(&a, "ffmpeg", "-nostdin", "-v", mode == COPY ? "quiet" : "error", "-nostats", "-y", NULL);
    if (s->start > 0) {
        words(&a, "-ss", NULL);
        add(&a, "%.3f", s->start / 1000.0);
    }
    words(&a, "-i", s->in, NULL);
    if (!s->to_end) {
        words(&a, "-t", NULL);
        add(&a, "%.3f", s->len / 1000.0);
    }
    if (mode == MP3 && v[5] == 86017)
        words(&a, "-map", "0:a:0", "-c:a", "copy", NULL);
    else if (mode == MP3)
        words(&a, "-map", "0:a:0", "-c:a", "libmp3lame", "-q:a", "2", NULL);
    else if (mode == COPY)
        words(&a, "-map", "0:v:0?", "-map", "0:a:0?", "-c", "copy", "-avoid_negative_ts", "make_zero", NULL);
    else {
        if (w <= 0 || h <= 0) {
            w = v[0];
            h = v[1];
        }
        w &= ~1;
        h &= ~1;
        words(&a, "-map", "0:v:0", "-map", "0:a:0?", "-vf", NULL);
        if (pad)
            add(&a, "scale=%d:%d:force_original_aspect_ratio=decrease:force_divisible_by=2,"
                    "pad=%d:%d:-1:-1,setsar=1", w, h, w, h);
        else
            add(&a, "scale=%d:%d,setsar=1", w, h);
        words(&a, "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-b:v", NULL);
        add(&a, "%lld", (long long) w * h * 7 / 4);  /* w*h*1.75 bit/s */
        words(&a, "-c:a", "aac", "-ac", "2", "-ar", "48000", NULL);
    }
    /* other muxers ignore -movflags */
    words(&a, "-movflags", "+faststart", "-progress", "pipe:1", dst, NULL);
    r = ff(&a, s->len);
    args_free(&a);
    return r;
}

/* Writes one output: directly for one range, else pieces joined by the concat demuxer. */
static int write_out(Out *o, int mode, int w, int h, int pad)
{
    char *list, *piece;
    FILE *f;
    Args a = {0};
    int i, r = 0;
    if (o->n == 1)
        return write_seg(&o->seg[0], o->path, mode, w, h, pad);
    list = tmp_path(o->path, -1, mode);
    f = fopen(list, "w");
    if (!f) {
        free(list);
        return -1;
    }
    for (i = 0; i < o->n && r == 0; i++) {
        piece = tmp_path(o->path, i, mode);
        r = write_seg(&o->seg[i], piece, mode, w, h, pad);
        /* the list names pieces relative to its own directory, quoted for the demuxer */
        fputs("file '", f);
        for (const char *c = strrchr(piece, '/') ? strrchr(piece, '/') + 1 : piece; *c; c++)
            *c == '\'' ? fputs("'\\''", f) : fputc(*c, f);
        fputs("'\n", f);
        free(piece);
    }
    fclose(f);
    if (r == 0) {
        words(&a, "ffmpeg", "-nostdin", "-v", mode == COPY ? "quiet" : "error", "-nostats", "-y",
              "-f", "concat", "-safe", "0", "-i", list, "-map", "0", "-c", "copy",
              "-movflags", "+faststart", "-progress", "pipe:1", o->path, NULL);
        r = ff(&a, 0);  /* the pieces already counted the length; joining them is quick */
        args_free(&a);
    }
    for (i = 0; i < o->n; i++) {
        piece = tmp_path(o->path, i, mode);
        unlink(piece);
        free(piece);
    }
    unlink(list);
    free(list);
    return r;
}

/* Writes every output in the given mode; on failure removes them all. */
static int write_all(Out *outs, int n, int mode, int w, int h, int pad)
{
    int i, r = 0;
    pthread_mutex_lock(&mu);
    base = 0;
    pthread_mutex_unlock(&mu);
    for (i = 0; i < n && r == 0; i++)
        r = write_out(&outs[i], mode, w, h, pad);
    if (r)
        for (i = 0; i < n; i++)
            unlink(outs[i].path);
    return r;
}

/* Compress (encode to w x h) or trim (copy, re-encoding when copy fails; mp3 for audio only). */
static jint run_export(JNIEnv *env, jobject data, int compress)
{
    Edit d = {0};
    Out outs[2] = {{0}};
    int n, i, r = -1, pad;
    long long sum = 0;
    read_edit(env, data, &d);
    pthread_mutex_lock(&job_mu);
    pthread_mutex_lock(&mu);
    busy = 1;
    aborted = 0;
    gen++;
    total = base = done = 0;
    pthread_mutex_unlock(&mu);

    n = plan(&d, outs);
    for (i = 0; i < n; i++)
        sum += outs[i].len;
    pthread_mutex_lock(&mu);
    total = sum;
    pthread_mutex_unlock(&mu);
    /* merged clips of different sizes are fitted into the first one's frame */
    pad = d.editType == 2 && d.nin > 1;
    if (n > 0) {
        int w = d.w, h = d.h;
        if (pad && (w <= 0 || h <= 0)) {
            int v[6];
            probe(d.in[0], v);
            w = v[0];
            h = v[1];
        }
        if (!compress && d.audioOnly == 1)
            r = write_all(outs, n, MP3, 0, 0, 0);
        else if (compress || pad || (r = write_all(outs, n, COPY, 0, 0, 0)) != 0)
            r = write_all(outs, n, ENCODE, w, h, pad);  /* after an abort this fails at once */
    }

    pthread_mutex_lock(&mu);
    busy = 0;
    total = base = done = 0;
    pthread_cond_broadcast(&idle_cv);
    pthread_mutex_unlock(&mu);
    pthread_mutex_unlock(&job_mu);
    for (i = 0; i < 2; i++)
        free(outs[i].seg);
    free_edit(&d);
    return r == 0 ? 0 : 1;
}

/* ---------- the natives ---------- */

JNIEXPORT jint JNICALL
Java_com_obsavel_videoeditor_activity_Tools_nativeVideoCompress(JNIEnv *env, jclass c, jobject d)
{
    return run_export(env, d, 1);
}

JNIEXPORT jint JNICALL
Java_com_obsavel_videoeditor_activity_Tools_nativeAVTrim(JNIEnv *env, jclass c, jobject d)
{
    return run_export(env, d, 0);
}

JNIEXPORT jint JNICALL
Java_com_obsavel_videoeditor_activity_Tools_nativeMultiAVTrim(JNIEnv *env, jclass c, jobject d)
{
    return run_export(env, d, 0);
}

static char *utf(JNIEnv *env, jstring s)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *r = c ? strdup(c) : NULL;
    if (c)
        (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* Probes ahead so that later calls hit the cache. */
JNIEXPORT void JNICALL
Java_com_obsavel_videoeditor_activity_Tools_getVideoClipInfo(JNIEnv *env, jclass c, jstring path)
{
    int v[6];
    char *p = utf(env, path);
    probe(p, v);
    free(p);
}

JNIEXPORT jintArray JNICALL
Java_com_obsavel_videoeditor_activity_Tools_getVideoRealWidthHeight(JNIEnv *env, jclass c, jstring path)
{
    int v[6];
    char *p = utf(env, path);
    jintArray r = (*env)->NewIntArray(env, 6);
    probe(p, v);
    free(p);
    (*env)->SetIntArrayRegion(env, r, 0, 6, v);
    return r;
}

/* info = {total, done} in ms of the output; {0, 0} when idle. */
JNIEXPORT void JNICALL
Java_com_obsavel_videoeditor_activity_Tools_nativeGetTranscodingRunningInfo(JNIEnv *env, jclass c, jintArray info)
{
    jint v[2];
    pthread_mutex_lock(&mu);
    v[0] = (jint) total;
    v[1] = (jint) done;
    pthread_mutex_unlock(&mu);
    if (v[1] > v[0])
        v[1] = v[0];
    (*env)->SetIntArrayRegion(env, info, 0, 2, v);
}

/* Kills the running ffmpeg and waits until the export call has cleaned up and returned. */
JNIEXPORT void JNICALL
Java_com_obsavel_videoeditor_activity_Tools_nativeAbortTranscoding(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mu);
    unsigned g = gen;
    if (busy) {
        aborted = 1;
        if (child > 0)
            kill(child, SIGKILL);
        while (busy && gen == g)
            pthread_cond_wait(&idle_cv, &mu);
    }
    pthread_mutex_unlock(&mu);
}
