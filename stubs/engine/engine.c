/*
 * Stand-in for the game's native engine (libTreasuresOfMontezuma3.so), which is not part of this
 * project. Every native method of GameView, DownloaderActivity, PurchaseHandler and JNICallback is
 * here; each logs its name and arguments with android.util.Log under the tag "Engine", so that a
 * caller can see what the engine was handed, and returns a plain value: 0, false or null, except
 * nativeCheckFileCRC (true for a readable non-empty file), nativeGetPurchaseNameById (the id it is
 * given) and nativeGetProfileName (the one profile this stand-in has, "Player").
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define MSG_SIZE 4096

static void put_str(char *msg, const char *s)
{
    size_t len = strlen(msg);
    snprintf(msg + len, MSG_SIZE - len, "%s", s ? s : "null");
}


static void put_int(char *msg, jint v) { char b[32]; snprintf(b, sizeof b, "%d", (int) v); put_str(msg, b); }
static void put_long(char *msg, jlong v) { char b[32]; snprintf(b, sizeof b, "%lld", (long long) v); put_str(msg, b); }
static void put_double(char *msg, jdouble v) { char b[64]; snprintf(b, sizeof b, "%g", (double) v); put_str(msg, b); }

static void put_jstr(JNIEnv *env, char *msg, jstring s)
{
    if (s == NULL) { put_str(msg, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put_str(msg, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void put_jstrs(JNIEnv *env, char *msg, jobjectArray a)
{
    if (a == NULL) { put_str(msg, "null"); return; }
    put_str(msg, "[");
    jsize n = (*env)->GetArrayLength(env, a);
    for (jsize i = 0; i < n; i++) {
        if (i > 0) put_str(msg, ", ");
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        put_jstr(env, msg, s);
        (*env)->DeleteLocalRef(env, s);
    }
    put_str(msg, "]");
}

static void put_jdoubles(JNIEnv *env, char *msg, jdoubleArray a)
{
    if (a == NULL) { put_str(msg, "null"); return; }
    put_str(msg, "[");
    jsize n = (*env)->GetArrayLength(env, a);
    jdouble *d = (*env)->GetDoubleArrayElements(env, a, NULL);
    for (jsize i = 0; i < n; i++) { if (i > 0) put_str(msg, ", "); put_double(msg, d[i]); }
    (*env)->ReleaseDoubleArrayElements(env, a, d, JNI_ABORT);
    put_str(msg, "]");
}

/* Closes the call text and hands it to android.util.Log.i("Engine", text). */
static void log_call(JNIEnv *env, char *msg)
{
    put_str(msg, ")");
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeInit(JNIEnv *env, jobject self, jstring supportedPlatform, jstring dataFolder, jstring userFolder, jint displayType, jint texCompressionType, jstring glextensions, jstring uniqueID, jobjectArray SupportedFeatures)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeInit(");
    put_jstr(env, msg, supportedPlatform);
    put_str(msg, ", "); put_jstr(env, msg, dataFolder);
    put_str(msg, ", "); put_jstr(env, msg, userFolder);
    put_str(msg, ", "); put_int(msg, displayType);
    put_str(msg, ", "); put_int(msg, texCompressionType);
    put_str(msg, ", "); put_jstr(env, msg, glextensions);
    put_str(msg, ", "); put_jstr(env, msg, uniqueID);
    put_str(msg, ", "); put_jstrs(env, msg, SupportedFeatures);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeContextLost(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeContextLost(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeStandBy(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeStandBy(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeUpdate(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeUpdate(");
    log_call(env, msg);
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnPause(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnPause(");
    log_call(env, msg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnResume(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnResume(");
    log_call(env, msg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnDestroy(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnDestroy(");
    log_call(env, msg);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeInitGL(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeInitGL(");
    log_call(env, msg);
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnFocusChanged(JNIEnv *env, jobject self, jboolean windowHasFocus)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnFocusChanged(");
    put_str(msg, windowHasFocus ? "true" : "false");
    log_call(env, msg);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeResize(JNIEnv *env, jobject self, jint w, jint h, jint platformW, jint platformH)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeResize(");
    put_int(msg, w);
    put_str(msg, ", "); put_int(msg, h);
    put_str(msg, ", "); put_int(msg, platformW);
    put_str(msg, ", "); put_int(msg, platformH);
    log_call(env, msg);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnTouchEvent(JNIEnv *env, jobject self, jint eventType, jfloat x, jfloat y, jint pointerId)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnTouchEvent(");
    put_int(msg, eventType);
    put_str(msg, ", "); put_double(msg, x);
    put_str(msg, ", "); put_double(msg, y);
    put_str(msg, ", "); put_int(msg, pointerId);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeClearTouchTracks(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeClearTouchTracks(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnKeyEvent(JNIEnv *env, jobject self, jint action, jint keyCode, jint charTyped)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnKeyEvent(");
    put_int(msg, action);
    put_str(msg, ", "); put_int(msg, keyCode);
    put_str(msg, ", "); put_int(msg, charTyped);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnTextEdited(JNIEnv *env, jobject self, jstring str)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnTextEdited(");
    put_jstr(env, msg, str);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnRated(JNIEnv *env, jobject self, jint rateScore)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnRated(");
    put_int(msg, rateScore);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnReward(JNIEnv *env, jobject self, jlong reward)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnReward(");
    put_long(msg, reward);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnRewardComplete(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnRewardComplete(");
    log_call(env, msg);
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnRetrieveScore(JNIEnv *env, jobject self, jdoubleArray scores)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnRetrieveScore(");
    put_jdoubles(env, msg, scores);
    log_call(env, msg);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnMoreGamesDataReceived(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnMoreGamesDataReceived(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnStart(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnStart(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnStop(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnStop(");
    log_call(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_welberex_GameView_nativeGetProfileName(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeGetProfileName(");
    log_call(env, msg);
    return (*env)->NewStringUTF(env, "Player");
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnPauseMusic(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnPauseMusic(");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnResumeMusic(JNIEnv *env, jobject self)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnResumeMusic(");
    log_call(env, msg);
}

JNIEXPORT jint JNICALL Java_com_welberex_GameView_nativeOnGlobalTimestamp(JNIEnv *env, jobject self, jlong timestamp)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnGlobalTimestamp(");
    put_long(msg, timestamp);
    log_call(env, msg);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnRestoreTransactionResponse(JNIEnv *env, jobject self, jint state)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnRestoreTransactionResponse(");
    put_int(msg, state);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnPurchase(JNIEnv *env, jobject self, jint state, jstring productIdentifier, jint quantity, jstring payload)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnPurchase(");
    put_int(msg, state);
    put_str(msg, ", "); put_jstr(env, msg, productIdentifier);
    put_str(msg, ", "); put_int(msg, quantity);
    put_str(msg, ", "); put_jstr(env, msg, payload);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnPurchaseError(JNIEnv *env, jobject self, jstring productIdentifier, jstring errText)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnPurchaseError(");
    put_jstr(env, msg, productIdentifier);
    put_str(msg, ", "); put_jstr(env, msg, errText);
    log_call(env, msg);
}

JNIEXPORT jstring JNICALL Java_com_welberex_GameView_nativeGetPurchaseNameById(JNIEnv *env, jobject self, jstring productIdentifier)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeGetPurchaseNameById(");
    put_jstr(env, msg, productIdentifier);
    log_call(env, msg);
    return productIdentifier;
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnFacebookActionCompleted(JNIEnv *env, jobject self, jobject bundle)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnFacebookActionCompleted(");
    put_str(msg, bundle ? "Bundle" : "null");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnSponsorpayFeatures(JNIEnv *env, jobject self, jint err, jobjectArray featureIDS)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnSponsorpayFeatures(");
    put_int(msg, err);
    put_str(msg, ", "); put_jstrs(env, msg, featureIDS);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnSponsorpayCurrency(JNIEnv *env, jobject self, jint err, jstring requestID, jdouble amount, jstring currencyName)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnSponsorpayCurrency(");
    put_int(msg, err);
    put_str(msg, ", "); put_jstr(env, msg, requestID);
    put_str(msg, ", "); put_double(msg, amount);
    put_str(msg, ", "); put_jstr(env, msg, currencyName);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnSponsorpayOffers(JNIEnv *env, jobject self, jint err, jstring offersURL)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnSponsorpayOffers(");
    put_int(msg, err);
    put_str(msg, ", "); put_jstr(env, msg, offersURL);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnSubmitAchievement(JNIEnv *env, jobject self, jstring AchievementId, jboolean error)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnSubmitAchievement(");
    put_jstr(env, msg, AchievementId);
    put_str(msg, ", "); put_str(msg, error ? "true" : "false");
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_GameView_nativeOnSubmitHighscore(JNIEnv *env, jobject self, jint Score, jstring LeaderboardId, jboolean error)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnSubmitHighscore(");
    put_int(msg, Score);
    put_str(msg, ", "); put_jstr(env, msg, LeaderboardId);
    put_str(msg, ", "); put_str(msg, error ? "true" : "false");
    log_call(env, msg);
}

JNIEXPORT jboolean JNICALL Java_com_welberex_DownloaderActivity_nativeCheckFileCRC(JNIEnv *env, jobject self, jstring filePath)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeCheckFileCRC(");
    put_jstr(env, msg, filePath);
    log_call(env, msg);
    struct stat st;
    const char *path = (*env)->GetStringUTFChars(env, filePath, NULL);
    int ok = stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
    FILE *f = ok ? fopen(path, "rb") : NULL;
    if (f != NULL) fclose(f);
    (*env)->ReleaseStringUTFChars(env, filePath, path);
    return f != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_welberex_Billing_PurchaseHandler_nativeOnProductError(JNIEnv *env, jclass cls, jstring error)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnProductError(");
    put_jstr(env, msg, error);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_Billing_PurchaseHandler_nativeOnProductRestored(JNIEnv *env, jclass cls, jstring id, jint bought)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnProductRestored(");
    put_jstr(env, msg, id);
    put_str(msg, ", "); put_int(msg, bought);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_Billing_PurchaseHandler_nativeOnProductPurchased(JNIEnv *env, jclass cls, jstring id, jint billed, jstring transactionId)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "nativeOnProductPurchased(");
    put_jstr(env, msg, id);
    put_str(msg, ", "); put_int(msg, billed);
    put_str(msg, ", "); put_jstr(env, msg, transactionId);
    log_call(env, msg);
}

JNIEXPORT void JNICALL Java_com_welberex_JNICallback_Invoke(JNIEnv *env, jclass cls, jlong this_pointer, jobject b)
{
    char msg[MSG_SIZE] = "";
    put_str(msg, "Invoke(");
    put_long(msg, this_pointer);
    put_str(msg, ", "); put_str(msg, b ? "Bundle" : "null");
    log_call(env, msg);
}
