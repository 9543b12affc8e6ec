/*
 * Stand-in for mosjvm.dso, the native library of the modelling host (Mosel) that MosJvmEnv.init
 * loads. The host can't be had here; this file plays its part for the Java side, written from the
 * Java callers: it keeps the MosJvmSecure that MosJvmImpl.set registers, writes the console to this
 * process's standard output and error, answers chkinterrupt from SIGINT (Ctrl-C), checks paths
 * against the restrictions that MosJvmEnv.init was given, and keeps the configuration of
 * MoselRestrictionsManager. The Maven build compiles it into target/mosjvm.dso.
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* The restriction bits, as MoselRestriction codes them */
#define NO_WRITE (1 << 0)
#define NO_READ (1 << 1)
#define WD_ONLY (1 << 3)
#define NO_TMP (1 << 4)

struct strings {
    char **items;
    size_t count;
};

static jobject mosjvm;
static jobject next_security_manager;
static struct strings readable_paths;
static struct strings native_libraries;
static int locked;
static volatile sig_atomic_t interrupted;
static jclass env_class;
static jfieldID restrictions_field;

static void on_sigint(int sig) {
    (void) sig;
    interrupted = 1;
}

/* The host knows the restrictions it passed to MosJvmEnv.init; the stand-in reads them back */
static jint restrictions(JNIEnv *env) {
    return (*env)->GetStaticIntField(env, env_class, restrictions_field);
}

/* True when path is dir or lies under it */
static int is_under(const char *path, const char *dir) {
    size_t n = strlen(dir);
    return strncmp(path, dir, n) == 0 && (path[n] == '\0' || path[n] == '/' || (n > 0 && dir[n - 1] == '/'));
}

static void throw_new(JNIEnv *env, const char *class_name, const char *msg) {
    jclass cls = (*env)->FindClass(env, class_name);
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

static void write_fd(JNIEnv *env, int fd, jbyteArray bytes, jint off, jint len) {
    char *buf = malloc(len > 0 ? len : 1);
    ssize_t done = 0;
    if (buf == NULL) {
        throw_new(env, "java/io/IOException", "out of memory");
        return;
    }
    (*env)->GetByteArrayRegion(env, bytes, off, len, (jbyte *) buf);
    while (!(*env)->ExceptionCheck(env) && done < len) {
        ssize_t n = write(fd, buf + done, len - done);
        if (n < 0 && errno != EINTR) {
            throw_new(env, "java/io/IOException", strerror(errno));
        } else if (n > 0) {
            done += n;
        }
    }
    free(buf);
}

static void JNICALL write_output(JNIEnv *env, jclass cls, jlong mosctx, jlong mosjvmctx, jbyteArray bytes, jint off, jint len) {
    write_fd(env, 1, bytes, off, len);
}

static void JNICALL write_error(JNIEnv *env, jclass cls, jlong mosctx, jlong mosjvmctx, jbyteArray bytes, jint off, jint len) {
    write_fd(env, 2, bytes, off, len);
}

static jboolean JNICALL pathcheck(JNIEnv *env, jclass cls, jlong mosctx, jlong mosjvmctx, jstring path, jboolean write) {
    const jint restr = restrictions(env);
    const char *tmp = getenv("TMPDIR");
    char cwd[PATH_MAX];
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jboolean allowed;
    if (p == NULL) {
        return JNI_FALSE;
    }
    allowed = !((restr & (write ? NO_WRITE : NO_READ)) ||
                ((restr & NO_TMP) && is_under(p, tmp != NULL && *tmp != '\0' ? tmp : "/tmp")) ||
                ((restr & WD_ONLY) && (getcwd(cwd, sizeof cwd) == NULL || !is_under(p, cwd))));
    (*env)->ReleaseStringUTFChars(env, path, p);
    return allowed;
}

static jboolean JNICALL chkinterrupt(JNIEnv *env, jclass cls, jlong mosctx, jlong mosjvmctx) {
    return interrupted ? JNI_TRUE : JNI_FALSE;
}

static jobject JNICALL get_mosjvm(JNIEnv *env, jclass cls) {
    return mosjvm;
}

/* Keeps a global reference to obj in *ref, in place of the one it held */
static void replace_global_ref(JNIEnv *env, jobject *ref, jobject obj) {
    if (*ref != NULL) {
        (*env)->DeleteGlobalRef(env, *ref);
    }
    *ref = obj != NULL ? (*env)->NewGlobalRef(env, obj) : NULL;
}

static void JNICALL set_mosjvm(JNIEnv *env, jclass cls, jobject impl) {
    replace_global_ref(env, &mosjvm, impl);
}

static void JNICALL lock(JNIEnv *env, jclass cls) {
    locked = 1;
}

static void JNICALL set_next_manager(JNIEnv *env, jclass cls, jobject manager) {
    replace_global_ref(env, &next_security_manager, manager);
}

static jobject JNICALL get_next_manager(JNIEnv *env, jclass cls) {
    return next_security_manager;
}

static jboolean JNICALL check_restriction(JNIEnv *env, jclass cls, jint code) {
    return (restrictions(env) & code) != 0;
}

static jboolean JNICALL is_restricted(JNIEnv *env, jclass cls) {
    return restrictions(env) != 0;
}

static void add_string(JNIEnv *env, struct strings *list, jstring value) {
    const char *s;
    char **items;
    if (locked) {
        throw_new(env, "java/lang/IllegalStateException", "MoselRestrictionsManagerConfig is locked");
        return;
    }
    s = (*env)->GetStringUTFChars(env, value, NULL);
    if (s == NULL) {
        return;
    }
    items = realloc(list->items, (list->count + 1) * sizeof *items);
    if (items != NULL) {
        list->items = items;
        list->items[list->count++] = strdup(s);
    }
    (*env)->ReleaseStringUTFChars(env, value, s);
}

/* Finds value in list: exactly, or with as_dir also a path under an entry */
static jboolean find_string(JNIEnv *env, const struct strings *list, jstring value, int as_dir) {
    jboolean found = JNI_FALSE;
    size_t i;
    const char *s = (*env)->GetStringUTFChars(env, value, NULL);
    if (s == NULL) {
        return JNI_FALSE;
    }
    for (i = 0; i < list->count && !found; i++) {
        const size_t n = strlen(list->items[i]);
        found = strcmp(s, list->items[i]) == 0 ||
                (as_dir && strncmp(s, list->items[i], n) == 0 && s[n] == '/');
    }
    (*env)->ReleaseStringUTFChars(env, value, s);
    return found;
}

static void JNICALL add_readable_path(JNIEnv *env, jclass cls, jstring path) {
    add_string(env, &readable_paths, path);
}

static jboolean JNICALL is_readable_path(JNIEnv *env, jclass cls, jstring path) {
    return find_string(env, &readable_paths, path, 1);
}

static void JNICALL add_native_library(JNIEnv *env, jclass cls, jstring lib) {
    add_string(env, &native_libraries, lib);
}

static jboolean JNICALL is_native_library(JNIEnv *env, jclass cls, jstring lib) {
    return find_string(env, &native_libraries, lib, 0);
}

static JNINativeMethod impl_methods[] = {
    {"get", "()Lcom/ellelin/xpress/mosjvm/MosJvmSecure;", (void *) get_mosjvm},
    {"set", "(Lcom/ellelin/xpress/mosjvm/MosJvmSecure;)V", (void *) set_mosjvm},
};

static JNINativeMethod native_methods[] = {
    {"writeToOutputStream", "(JJ[BII)V", (void *) write_output},
    {"writeToErrorStream", "(JJ[BII)V", (void *) write_error},
    {"pathcheck", "(JJLjava/lang/String;Z)Z", (void *) pathcheck},
    {"chkinterrupt", "(JJ)Z", (void *) chkinterrupt},
};

static JNINativeMethod config_methods[] = {
    {"lock", "()V", (void *) lock},
    {"setNextSecurityManager", "(Ljava/lang/SecurityManager;)V", (void *) set_next_manager},
    {"getNextSecurityManager", "()Ljava/lang/SecurityManager;", (void *) get_next_manager},
    {"checkSecurityRestriction", "(I)Z", (void *) check_restriction},
    {"isRestricted", "()Z", (void *) is_restricted},
    {"addAdditionalReadablePath", "(Ljava/lang/String;)V", (void *) add_readable_path},
    {"isAdditionalReadablePath", "(Ljava/lang/String;)Z", (void *) is_readable_path},
    {"addAllowedNativeLibrary", "(Ljava/lang/String;)V", (void *) add_native_library},
    {"isAllowedNativeLibrary", "(Ljava/lang/String;)Z", (void *) is_native_library},
};

/* The number of entries in an array of natives */
#define COUNT(methods) ((jint) (sizeof (methods) / sizeof *(methods)))

static int register_natives(JNIEnv *env, const char *class_name, const JNINativeMethod *methods, jint count) {
    jclass cls = (*env)->FindClass(env, class_name);
    return cls != NULL && (*env)->RegisterNatives(env, cls, methods, count) == 0;
}

/*
 * Registering the natives here loads their classes while this library is loaded. Loaded later,
 * under a read restriction, the first path check would load MosJvmNative, whose class file read
 * is checked in turn, without end.
 */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    struct sigaction action;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    env_class = (*env)->FindClass(env, "com/ellelin/xpress/mosjvm/MosJvmEnv");
    if (env_class == NULL ||
        (env_class = (*env)->NewGlobalRef(env, env_class)) == NULL ||
        (restrictions_field = (*env)->GetStaticFieldID(env, env_class, "initializedRestrictions", "I")) == NULL ||
        !register_natives(env, "com/ellelin/xpress/mosjvm/MosJvmImpl", impl_methods, COUNT(impl_methods)) ||
        !register_natives(env, "com/ellelin/xpress/mosjvm/MosJvmNative", native_methods, COUNT(native_methods)) ||
        !register_natives(env, "com/ellelin/xpress/mosjvm/security/MoselRestrictionsManagerConfig", config_methods, COUNT(config_methods))) {
        return JNI_ERR;
    }
    memset(&action, 0, sizeof action);
    action.sa_handler = on_sigint;
    action.sa_flags = SA_RESTART;
    sigemptyset(&action.sa_mask);
    sigaction(SIGINT, &action, NULL);
    return JNI_VERSION_1_6;
}
