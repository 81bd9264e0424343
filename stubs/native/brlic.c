/*
 * STAND-IN for the licence native library libbrlic, which can't be had here.
 * It always refuses: every licence status it reports is 0 (no licence), or 14 after a network
 * error; it never reports a valid licence (1 or 3). It keeps only the last product ID and version
 * it was given per licence client, and makes its signature text from its inputs.
 * It also holds ProcessInfo's getRss0/getPeakRss0, which read VmRSS/VmHWM of /proc/self/status.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CLIENTS 64
#define FIELD 128

static char pids[MAX_CLIENTS][FIELD];
static char versions[MAX_CLIENTS][FIELD];

static void copy_jstring(JNIEnv *env, jstring js, char *dest, size_t size)
{
    dest[0] = 0;
    if (js == NULL) {
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    if (s == NULL) {
        return;
    }
    snprintf(dest, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, js, s);
}

/* LicenseClient.eventFromNative(id, 1, "productid,status,mode,expire,serial,optioncode,modelcode,limiter,limiter2,version") */
static void report(JNIEnv *env, jclass cls, jint id, int status)
{
    char data[3 * FIELD];
    int slot = (id >= 0 && id < MAX_CLIENTS) ? id : 0;
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "eventFromNative", "(IILjava/lang/String;)V");
    if (m == NULL) {
        return;
    }
    snprintf(data, sizeof data, "%s,%d,0,0,,,,0,0,%s", pids[slot], status, versions[slot]);
    jstring js = (*env)->NewStringUTF(env, data);
    (*env)->CallStaticVoidMethod(env, cls, m, id, (jint) 1, js);
    (*env)->DeleteLocalRef(env, js);
}

JNIEXPORT void JNICALL Java_com_galvetix_license_LicenseClient_initStatic0(JNIEnv *env, jclass cls, jobject props)
{
}

JNIEXPORT void JNICALL Java_com_galvetix_license_LicenseClient_init0(JNIEnv *env, jclass cls, jint id,
        jstring folder, jstring vcode, jstring pcode, jstring number, jstring version)
{
    if (id >= 0 && id < MAX_CLIENTS) {
        pids[id][0] = 0;
        copy_jstring(env, version, versions[id], FIELD);
    }
    report(env, cls, id, 0);
}

JNIEXPORT jstring JNICALL Java_com_galvetix_license_LicenseClient_getUploadData0(JNIEnv *env, jclass cls, jint id,
        jstring productid, jshort type, jstring version, jstring note)
{
    char pid[FIELD], ver[FIELD], nt[FIELD], out[5 * FIELD];
    copy_jstring(env, productid, pid, FIELD);
    copy_jstring(env, version, ver, FIELD);
    copy_jstring(env, note, nt, FIELD);
    if (id >= 0 && id < MAX_CLIENTS) {
        snprintf(pids[id], FIELD, "%s", pid);
        snprintf(versions[id], FIELD, "%s", ver);
    }
    snprintf(out, sizeof out, "STAND-IN-SIGNATURE;productid=%s;type=%d;version=%s;note=%s", pid, (int) type, ver, nt);
    return (*env)->NewStringUTF(env, out);
}

/* Any answer is a refusal: status 14 after "networkerror", else 0. */
JNIEXPORT jboolean JNICALL Java_com_galvetix_license_LicenseClient_checkLicense0(JNIEnv *env, jclass cls, jint id,
        jstring result, jstring license, jstring message, jboolean autostop)
{
    char res[FIELD];
    copy_jstring(env, result, res, FIELD);
    report(env, cls, id, strcmp(res, "networkerror") == 0 ? 14 : 0);
    return JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_galvetix_license_LicenseClient_getTimeLastActivate0(JNIEnv *env, jclass cls, jint id)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_galvetix_license_LicenseClient_getTimeActivationFailed0(JNIEnv *env, jclass cls, jint id)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_galvetix_license_LicenseClient_workthread0(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* No cipher here: both hand back their input unchanged. */
JNIEXPORT jstring JNICALL Java_com_galvetix_license_LicenseClient_encrypt(JNIEnv *env, jclass cls, jstring str, jstring key)
{
    return str;
}

JNIEXPORT jstring JNICALL Java_com_galvetix_license_LicenseClient_decrypt(JNIEnv *env, jclass cls, jstring value, jstring key)
{
    return value;
}

/* The "name: <n> kB" line of /proc/self/status in bytes, or -1. */
static jlong proc_status_bytes(const char *name)
{
    char line[256];
    size_t len = strlen(name);
    jlong ret = -1;
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL) {
        return -1;
    }
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, name, len) == 0 && line[len] == ':') {
            ret = strtoll(line + len + 1, NULL, 10) * 1024;
            break;
        }
    }
    fclose(f);
    return ret;
}

JNIEXPORT jlong JNICALL Java_com_galvetix_util_system_ProcessInfo_getRss0(JNIEnv *env, jclass cls)
{
    return proc_status_bytes("VmRSS");
}

JNIEXPORT jlong JNICALL Java_com_galvetix_util_system_ProcessInfo_getPeakRss0(JNIEnv *env, jclass cls)
{
    return proc_status_bytes("VmHWM");
}
