/*
 * Stand-in for the browser's native half of the applet bridge: the JNI functions behind the
 * program's native methods. Each one hands its call, arguments unchanged, to a static method of
 * the stand-in's Java class browser.Browser, which does the browser's part.
 */
#include <jni.h>

static jclass browser(JNIEnv *env)
{
	return (*env)->FindClass(env, "browser/Browser");
}

JNIEXPORT jobject JNICALL
Java_com_opera_AppletManager_createNewFrame(JNIEnv *env, jobject self, jstring className, jint frameId)
{
	jclass c = browser(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "createNewFrame", "(Ljava/lang/String;I)Ljava/awt/Frame;");
	return (*env)->CallStaticObjectMethod(env, c, m, className, frameId);
}

JNIEXPORT void JNICALL
Java_com_opera_AppletContext_nativeSetLoadingFinished(JNIEnv *env, jobject self, jint documentPtr, jint element)
{
	jclass c = browser(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "loadingFinished", "(II)V");
	(*env)->CallStaticVoidMethod(env, c, m, documentPtr, element);
}

JNIEXPORT void JNICALL
Java_com_opera_AppletContext_showStatus(JNIEnv *env, jobject self, jint documentPtr, jstring status)
{
	jclass c = browser(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "showStatus", "(ILjava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, c, m, documentPtr, status);
}

JNIEXPORT void JNICALL
Java_com_opera_AppletContext_showDocument(JNIEnv *env, jobject self, jstring url, jstring target)
{
	jclass c = browser(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "showDocument", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, c, m, url, target);
}
