/*
 * The native library MobileProtect: the external functions that the Kotlin code declares.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/resource.h>

/* ProcessHelperKt.runCommand: runs the command line through the shell and returns its standard output. */
JNIEXPORT jstring JNICALL
Java_com_brisario_mobileprotect_ProcessHelperKt_nativeRunCommand(JNIEnv *env, jclass cls, jstring command) {
    const char *line = (*env)->GetStringUTFChars(env, command, NULL);
    if (line == NULL) return NULL;
    FILE *pipe = popen(line, "r");
    (*env)->ReleaseStringUTFChars(env, command, line);
    if (pipe == NULL) return (*env)->NewStringUTF(env, "");

    size_t size = 0, capacity = 4096;
    char *output = malloc(capacity);
    size_t n;
    while (output != NULL && (n = fread(output + size, 1, capacity - size - 1, pipe)) > 0) {
        size += n;
        if (capacity - size < 1024) {
            char *grown = realloc(output, capacity * 2);
            if (grown == NULL) { free(output); output = NULL; break; }
            output = grown;
            capacity *= 2;
        }
    }
    pclose(pipe);
    if (output == NULL) return (*env)->NewStringUTF(env, "");
    output[size] = '\0';
    jstring result = (*env)->NewStringUTF(env, output);
    free(output);
    return result;
}

/* Whether the app that ProtectionManager started with has packageName in its installed package list. */
static jboolean has_installed_package(JNIEnv *env, const char *packageName) {
    jclass manager = (*env)->FindClass(env, "app/guard/ProtectionManager");
    if (manager == NULL) return JNI_FALSE;
    jfieldID field = (*env)->GetStaticFieldID(env, manager, "application", "Landroid/app/Application;");
    if (field == NULL) return JNI_FALSE;
    jobject application = (*env)->GetStaticObjectField(env, manager, field);
    if (application == NULL) return JNI_FALSE;

    jclass contextClass = (*env)->FindClass(env, "android/content/Context");
    jmethodID getPackageManager = (*env)->GetMethodID(env, contextClass, "getPackageManager",
                                                      "()Landroid/content/pm/PackageManager;");
    jobject packageManager = (*env)->CallObjectMethod(env, application, getPackageManager);
    if ((*env)->ExceptionCheck(env) || packageManager == NULL) return JNI_FALSE;

    jclass managerClass = (*env)->FindClass(env, "android/content/pm/PackageManager");
    jmethodID getPackageInfo = (*env)->GetMethodID(env, managerClass, "getPackageInfo",
                                                   "(Ljava/lang/String;I)Landroid/content/pm/PackageInfo;");
    jstring name = (*env)->NewStringUTF(env, packageName);
    jobject info = (*env)->CallObjectMethod(env, packageManager, getPackageInfo, name, 0);
    if ((*env)->ExceptionCheck(env)) {
        /* NameNotFoundException: the package is not installed. */
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return info != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasMagiskApp(JNIEnv *env, jobject self) {
    return has_installed_package(env, "com.topjohnwu.magisk");
}

JNIEXPORT jboolean JNICALL
Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasKSUApp(JNIEnv *env, jobject self) {
    return has_installed_package(env, "me.weishu.kernelsu");
}

JNIEXPORT jboolean JNICALL
Java_com_brisario_mobileprotect_statuschecks_IntegrityChecks_nativeHasAPatchApp(JNIEnv *env, jobject self) {
    return has_installed_package(env, "me.bmax.apatch");
}

/* MemoryProtection.a: starts memory protection by calling back MemoryProtection.initProtection. */
JNIEXPORT void JNICALL
Java_com_brisario_mobileprotect_protection_MemoryProtection_a(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID initProtection = (*env)->GetStaticMethodID(env, cls, "initProtection", "()V");
    if (initProtection == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, initProtection);
}

/* MemoryProtection.b: keeps the process's memory out of core dumps (core file size limit 0). */
JNIEXPORT void JNICALL
Java_com_brisario_mobileprotect_protection_MemoryProtection_b(JNIEnv *env, jobject self) {
    struct rlimit none = {0, 0};
    setrlimit(RLIMIT_CORE, &none);
}

/*
 * DynamicObfuscation.a: when the check blocks, marks the process not dumpable, so that no other
 * process can attach to it or read its memory to recover the code it runs.
 */
JNIEXPORT void JNICALL
Java_com_brisario_mobileprotect_protection_DynamicObfuscation_a(JNIEnv *env, jobject self, jboolean shouldBlock) {
    if (shouldBlock) prctl(PR_SET_DUMPABLE, 0, 0, 0, 0);
}
