/*
 * Stand-in for the game's native engine (libmain.so), which is not part of this project.
 * Every native method that SDLMain and SDLActivity declare returns at once (0, false or
 * nothing) and appends one line, its name and arguments, to the file that the ENGINE_LOG
 * environment variable names, or to standard error when it is unset, so that a test or a run
 * can see what the engine was told. It draws nothing and calls nothing back.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void lg(const char *fmt, ...)
{
    const char *path = getenv("ENGINE_LOG");
    FILE *f = path ? fopen(path, "a") : stderr;
    va_list ap;
    if (!f) return;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    if (f == stderr) fflush(f); else fclose(f);
}

/* A Java string as text for the log; released by STR_END. */
#define STR(s) ((s) ? (*e)->GetStringUTFChars(e, s, NULL) : NULL)
#define STR_END(s, c) do { if (c) (*e)->ReleaseStringUTFChars(e, s, c); } while (0)
#define LEN(a) ((a) ? (int) (*e)->GetArrayLength(e, a) : -1)

#define M(name) Java_com_elravo_kingdom_SDLMain_##name
#define A(name) Java_com_elravo_kingdom_SDLActivity_##name
#define V0(fn, name) JNIEXPORT void JNICALL fn(name)(JNIEnv *e, jclass c) { lg(#name); }
#define V1(fn, name) JNIEXPORT void JNICALL fn(name)(JNIEnv *e, jclass c, jint a) { lg(#name " %d", a); }
#define V2(fn, name) JNIEXPORT void JNICALL fn(name)(JNIEnv *e, jclass c, jint a, jint b) { lg(#name " %d %d", a, b); }
#define VS(fn, name) JNIEXPORT void JNICALL fn(name)(JNIEnv *e, jclass c, jstring s) \
    { const char *t = STR(s); lg(#name " %s", t ? t : "null"); STR_END(s, t); }
#define VJ(fn, name) JNIEXPORT void JNICALL fn(name)(JNIEnv *e, jclass c, jlong a, jint b) { lg(#name " %lld %d", (long long) a, b); }

/* SDLMain */
V0(M, mcFinishBonuses)
V0(M, registerEnv)
V0(M, mcNativeCloseWindow)
V0(M, mcRenderSuspend)
V0(M, mcRenderRestore)
V0(M, mcBonusesAdded)
V0(M, mcAskToSaveOnline)
V0(M, mcClosedPost)
V0(M, onRestartGame)
V0(M, runUpdateThread)
V0(M, mcSaveReplacedExit)
V1(M, FBDidSignIn)
V1(M, mcSetThousandsDelimeter)
V1(M, mcSetAvailableLanguage)
V1(M, mcFullPauseEvent)
V1(M, mcPauseEvent)
V1(M, mcSetSoundMutedState)
V1(M, mcSetMusicMutedState)
V1(M, mcSetFacebookToggleState)
V1(M, mcSetTwitterToggleState)
V1(M, mcScreenEvent)
V1(M, mcLoadedDataOrImage)
V1(M, mcSetFriendCount)
V1(M, mcSetUpdateProgress)
V1(M, mcSetNotificationsEnabled)
V1(M, mcSetUpgradeState)
V2(M, mcSetLanguage)
V2(M, mcShareCoupon)
V2(M, mcResize)
V2(M, mcSetGUID)
V2(M, mcSetBonus)
V2(M, mcSetFlags)
V2(M, mcAddAction)
VS(M, mcOnTextInput)
VS(M, mcSetVisitingName)
VJ(M, mcGotoFriend)
VJ(M, mcAttackFriend)

JNIEXPORT void JNICALL M(registerDesc)(JNIEnv *e, jclass c, jbyteArray d, jint p)
{ lg("registerDesc %d %d", LEN(d), p); }
JNIEXPORT void JNICALL M(fetchFile)(JNIEnv *e, jclass c, jbyteArray d)
{ lg("fetchFile %d", LEN(d)); }
JNIEXPORT jboolean JNICALL M(mcCanShowOffers)(JNIEnv *e, jclass c)
{ lg("mcCanShowOffers"); return JNI_FALSE; }
JNIEXPORT void JNICALL M(mcUpdateCalendar)(JNIEnv *e, jclass c, jint d, jint m, jint y)
{ lg("mcUpdateCalendar %d %d %d", d, m, y); }
JNIEXPORT void JNICALL M(mcNativeTouch)(JNIEnv *e, jclass c, jint id, jfloat x, jfloat y, jfloat p, jint a)
{ lg("mcNativeTouch %d %g %g %g %d", id, x, y, p, a); }
JNIEXPORT void JNICALL M(mcNativeBiling)(JNIEnv *e, jclass c, jint r, jint di, jint dc, jint cb, jint item)
{ lg("mcNativeBiling %d %d %d %d %d", r, di, dc, cb, item); }
JNIEXPORT void JNICALL M(mcSetFriendStatus)(JNIEnv *e, jclass c, jint a, jint b, jint n)
{ lg("mcSetFriendStatus %d %d %d", a, b, n); }
JNIEXPORT void JNICALL M(FBMakeRequestFinished)(JNIEnv *e, jclass c, jstring s, jint a, jint b)
{ const char *t = STR(s); lg("FBMakeRequestFinished %s %d %d", t ? t : "null", a, b); STR_END(s, t); }
JNIEXPORT void JNICALL M(FBReauthWithPermissionFinished)(JNIEnv *e, jclass c, jstring s, jint a)
{ const char *t = STR(s); lg("FBReauthWithPermissionFinished %s %d", t ? t : "null", a); STR_END(s, t); }
JNIEXPORT void JNICALL M(SetCurrentLoggedUser)(JNIEnv *e, jclass c, jstring s, jint a)
{ const char *t = STR(s); lg("SetCurrentLoggedUser %s %d", t ? t : "null", a); STR_END(s, t); }
JNIEXPORT void JNICALL M(mcPayedForItem)(JNIEnv *e, jclass c, jstring s, jint cost, jint n)
{ const char *t = STR(s); lg("mcPayedForItem %s %d %d", t ? t : "null", cost, n); STR_END(s, t); }
JNIEXPORT void JNICALL M(mcAddAttr)(JNIEnv *e, jclass c, jint id, jint a, jint k, jstring s1, jstring s2)
{
    const char *t1 = STR(s1), *t2 = STR(s2);
    lg("mcAddAttr %d %d %d %s %s", id, a, k, t1 ? t1 : "null", t2 ? t2 : "null");
    STR_END(s1, t1); STR_END(s2, t2);
}

/* SDLActivity */
JNIEXPORT jint JNICALL A(nativeInit)(JNIEnv *e, jclass c) { lg("nativeInit"); return 0; }
V1(A, nativeExit)
V1(A, onNativeKeyDown)
V1(A, onNativeKeyUp)
JNIEXPORT void JNICALL A(onNativeResize)(JNIEnv *e, jclass c, jint w, jint h, jint f)
{ lg("onNativeResize %d %d %d", w, h, f); }
JNIEXPORT void JNICALL A(onNativeTouch)(JNIEnv *e, jclass c, jint a, jfloat x, jfloat y, jfloat p, jint id)
{ lg("onNativeTouch %d %g %g %g %d", a, x, y, p, id); }
JNIEXPORT void JNICALL A(onNativeAccel)(JNIEnv *e, jclass c, jfloat x, jfloat y, jfloat z)
{ lg("onNativeAccel %g %g %g", x, y, z); }
