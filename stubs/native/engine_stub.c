/*
 * Stand-in for the game engine's native libraries (libdorneren_android, libdorneren_roam,
 * libdorneren_diagnostics), which can't be had. It is no engine: it holds the JNI functions of
 * GameActivity, RoamNativeBridge and GpuProbeActivity so the app's Java code runs, and each of them
 * prints its name and arguments to standard error. A function that returns gives false, zero or an
 * empty array; nativeGpuReport builds a report from its four strings, and nativeRoamSay hands the
 * phrase back through RoamNativeBridge.onQuickChatReceived as the engine shows your own phrase.
 * The build compiles this one file and installs it under the three library names.
 */
#include <jni.h>
#include <stdio.h>
#include <stdarg.h>
#include <string.h>

#define GA(name) Java_com_dorneren_androidevolved_GameActivity_##name
#define RB(name) Java_io_ixralia_dorneren_net_RoamNativeBridge_##name

static char player_name[128] = "Racer";

/* Prints a Java string, or "(null)", to standard error. */
static void put_str(JNIEnv *env, jstring s) {
    if (s == NULL) { fputs("(null)", stderr); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    fprintf(stderr, "\"%s\"", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}


static void say(const char *name, const char *fmt, ...) {
    va_list ap;
    fprintf(stderr, "[engine stub] %s(", name);
    va_start(ap, fmt);
    vfprintf(stderr, fmt, ap);
    va_end(ap);
    fputs(")\n", stderr);
    fflush(stderr);
}

static void say_strings(JNIEnv *env, const char *name, int n, jstring *s) {
    fprintf(stderr, "[engine stub] %s(", name);
    for (int i = 0; i < n; i++) {
        if (i) fputs(", ", stderr);
        put_str(env, s[i]);
    }
    fputs(")\n", stderr);
    fflush(stderr);
}

/* ---- GameActivity ---- */
JNIEXPORT void JNICALL GA(nativeRegion)(JNIEnv *e, jclass c, jint v) { say("nativeRegion", "%d", v); }
JNIEXPORT void JNICALL GA(nativeScreenMode)(JNIEnv *e, jclass c, jint v) { say("nativeScreenMode", "%d", v); }
JNIEXPORT void JNICALL GA(nativeResolution)(JNIEnv *e, jclass c, jint w, jint h) { say("nativeResolution", "%d, %d", w, h); }
JNIEXPORT void JNICALL GA(nativeWidescreen)(JNIEnv *e, jclass c, jboolean v) { say("nativeWidescreen", "%d", v); }
JNIEXPORT void JNICALL GA(nativeDrawDistance)(JNIEnv *e, jclass c, jfloat v) { say("nativeDrawDistance", "%.2f", v); }
JNIEXPORT void JNICALL GA(nativeFrameLimit)(JNIEnv *e, jclass c, jint v) { say("nativeFrameLimit", "%d", v); }
JNIEXPORT void JNICALL GA(nativeCpuTextures)(JNIEnv *e, jclass c, jboolean v) { say("nativeCpuTextures", "%d", v); }
JNIEXPORT void JNICALL GA(nativeForwardCulling)(JNIEnv *e, jclass c, jboolean v) { say("nativeForwardCulling", "%d", v); }
JNIEXPORT void JNICALL GA(nativeBackBuffers)(JNIEnv *e, jclass c, jint v) { say("nativeBackBuffers", "%d", v); }
JNIEXPORT void JNICALL GA(nativeLanguage)(JNIEnv *e, jclass c, jstring s) { say_strings(e, "nativeLanguage", 1, &s); }
JNIEXPORT void JNICALL GA(nativeGpuDriver)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring x) {
    jstring s[4] = {a, b, d, x};
    say_strings(e, "nativeGpuDriver", 4, s);
}
JNIEXPORT void JNICALL GA(nativeMinimapTop)(JNIEnv *e, jclass c, jboolean v) { say("nativeMinimapTop", "%d", v); }
JNIEXPORT void JNICALL GA(nativeOnlineServer)(JNIEnv *e, jclass c, jstring s) { say_strings(e, "nativeOnlineServer", 1, &s); }
JNIEXPORT void JNICALL GA(nativePointer)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint a) { say("nativePointer", "%.3f, %.3f, %d", x, y, a); }
JNIEXPORT void JNICALL GA(nativePointerMiddle)(JNIEnv *e, jclass c, jfloat x, jfloat y, jint a, jfloat yaw, jfloat pitch) {
    say("nativePointerMiddle", "%.3f, %.3f, %d, %.3f, %.3f", x, y, a, yaw, pitch);
}
JNIEXPORT void JNICALL GA(nativeKey)(JNIEnv *e, jclass c, jint k, jboolean p) { say("nativeKey", "%d, %d", k, p); }
JNIEXPORT void JNICALL GA(nativeTypeText)(JNIEnv *e, jclass c, jstring s, jboolean bgr) {
    fprintf(stderr, "[engine stub] nativeTypeText(");
    put_str(e, s);
    fprintf(stderr, ", %d)\n", bgr);
    fflush(stderr);
}
JNIEXPORT void JNICALL GA(nativeGamepadDevices)(JNIEnv *e, jclass c, jintArray ids) {
    fprintf(stderr, "[engine stub] nativeGamepadDevices([");
    if (ids != NULL) {
        jsize n = (*e)->GetArrayLength(e, ids);
        jint *v = (*e)->GetIntArrayElements(e, ids, NULL);
        for (jsize i = 0; v != NULL && i < n; i++) fprintf(stderr, i ? ", %d" : "%d", v[i]);
        if (v != NULL) (*e)->ReleaseIntArrayElements(e, ids, v, JNI_ABORT);
    }
    fputs("])\n", stderr);
    fflush(stderr);
}
JNIEXPORT void JNICALL GA(nativeGamepadConnected)(JNIEnv *e, jclass c, jboolean v) { say("nativeGamepadConnected", "%d", v); }
JNIEXPORT void JNICALL GA(nativeGamepadLayout)(JNIEnv *e, jclass c, jboolean v) { say("nativeGamepadLayout", "%d", v); }
JNIEXPORT jboolean JNICALL GA(nativeGamepadUsed)(JNIEnv *e, jclass c) { say("nativeGamepadUsed", ""); return JNI_FALSE; }
JNIEXPORT jboolean JNICALL GA(nativeDrivingControls)(JNIEnv *e, jclass c) { say("nativeDrivingControls", ""); return JNI_FALSE; }
JNIEXPORT void JNICALL GA(nativeSpeedometerPosition)(JNIEnv *e, jclass c, jint v) { say("nativeSpeedometerPosition", "%d", v); }

/* ---- RoamNativeBridge ---- */
JNIEXPORT void JNICALL RB(nativeRoamConfigure)(JNIEnv *e, jclass c, jstring room, jstring name, jstring peers,
                                               jboolean ghost, jint hub) {
    jstring s[3] = {room, name, peers};
    say_strings(e, "nativeRoamConfigure", 3, s);
    say("nativeRoamConfigure", "ghost=%d, hub=%d", ghost, hub);
    player_name[0] = 0;
    if (name != NULL) {
        const char *n = (*e)->GetStringUTFChars(e, name, NULL);
        if (n != NULL) {
            strncat(player_name, n, sizeof player_name - 1);
            (*e)->ReleaseStringUTFChars(e, name, n);
        }
    }
}
JNIEXPORT void JNICALL RB(nativeRoamReceive)(JNIEnv *e, jclass c, jint ip, jint port, jbyteArray data) {
    say("nativeRoamReceive", "%d, %d, %d bytes", ip, port, data != NULL ? (*e)->GetArrayLength(e, data) : 0);
}
JNIEXPORT void JNICALL RB(nativeRoamTick)(JNIEnv *e, jclass c) { say("nativeRoamTick", ""); }
JNIEXPORT void JNICALL RB(nativeRoamStick)(JNIEnv *e, jclass c, jfloat x, jfloat y) { say("nativeRoamStick", "%.3f, %.3f", x, y); }
JNIEXPORT void JNICALL RB(nativeRoamHorn)(JNIEnv *e, jclass c, jboolean v) { say("nativeRoamHorn", "%d", v); }
JNIEXPORT void JNICALL RB(nativeRoamSay)(JNIEnv *e, jclass c, jint id) {
    char json[320], name[260];
    size_t j = 0;
    say("nativeRoamSay", "%d", id);
    for (const char *p = player_name; *p && j < sizeof name - 2; p++) {
        if (*p == '"' || *p == '\\') name[j++] = '\\';
        name[j++] = *p;
    }
    name[j] = 0;
    snprintf(json, sizeof json, "{\"p\":%d,\"name\":\"%s\",\"me\":1}", id, name);
    jmethodID m = (*e)->GetStaticMethodID(e, c, "onQuickChatReceived", "(Ljava/lang/String;)V");
    if (m == NULL) return;
    (*e)->CallStaticVoidMethod(e, c, m, (*e)->NewStringUTF(e, json));
}
JNIEXPORT jintArray JNICALL RB(nativeGetActionKeys)(JNIEnv *e, jclass c) { say("nativeGetActionKeys", ""); return (*e)->NewIntArray(e, 0); }
JNIEXPORT jlong JNICALL RB(nativeGetFrameCount)(JNIEnv *e, jclass c) { say("nativeGetFrameCount", ""); return 0; }
JNIEXPORT void JNICALL RB(nativeSetFrameLimit)(JNIEnv *e, jclass c, jint v) { say("nativeSetFrameLimit", "%d", v); }
JNIEXPORT jfloat JNICALL RB(nativeGetCarSpeed)(JNIEnv *e, jclass c) { say("nativeGetCarSpeed", ""); return 0; }
JNIEXPORT jint JNICALL RB(nativeGetCarNos)(JNIEnv *e, jclass c) { say("nativeGetCarNos", ""); return 0; }
JNIEXPORT jboolean JNICALL RB(nativeIsNosActive)(JNIEnv *e, jclass c) { say("nativeIsNosActive", ""); return JNI_FALSE; }

/* ---- GpuProbeActivity ---- */
JNIEXPORT jstring JNICALL Java_com_dorneren_androidevolved_GpuProbeActivity_nativeGpuReport(
        JNIEnv *e, jclass c, jstring vendor, jstring renderer, jstring version, jstring extensions) {
    jstring in[4] = {vendor, renderer, version, extensions};
    const char *label[4] = {"GL_VENDOR", "GL_RENDERER", "GL_VERSION", "GL_EXTENSIONS"};
    char report[4096];
    size_t used = 0;
    say_strings(e, "nativeGpuReport", 4, in);
    report[0] = 0;
    for (int i = 0; i < 4; i++) {
        const char *v = in[i] != NULL ? (*e)->GetStringUTFChars(e, in[i], NULL) : NULL;
        int n = snprintf(report + used, sizeof report - used, "%s: %s\n", label[i], v != NULL && *v ? v : "(none)");
        if (v != NULL) (*e)->ReleaseStringUTFChars(e, in[i], v);
        if (n > 0) used += (size_t) n < sizeof report - used ? (size_t) n : sizeof report - used - 1;
    }
    return (*e)->NewStringUTF(e, report);
}
