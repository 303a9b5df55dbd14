/*
 * Stand-in for the browser's native half of the applet bridge: the JNI functions behind the
 * program's native methods. Each one hands its call to a static method of the stand-in's Java
 * classes browser.Browser, browser.Script (the JS engine) and browser.Network (the network access),
 * or to the Mac viewer's panel that it asks about, which do the browser's part: the arguments go
 * unchanged, except that a JSObject or an applet context goes as the number that it holds for its JS
 * object or document.
 */
#include <stdarg.h>
#include <jni.h>

static jclass browser(JNIEnv *env)
{
	return (*env)->FindClass(env, "browser/Browser");
}

static jclass script(JNIEnv *env)
{
	return (*env)->FindClass(env, "browser/Script");
}

static jclass network(JNIEnv *env)
{
	return (*env)->FindClass(env, "browser/Network");
}

/* The int that a private no-argument method of the object returns, such as its pointer or status. */
static jint pointer(JNIEnv *env, jobject self, const char *name)
{
	return (*env)->CallIntMethod(env, self, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "()I"));
}

/* Hands a JSObject operation to the static method of browser.Script that has its name. */
static jboolean operation(JNIEnv *env, const char *name, const char *signature, ...)
{
	jclass c = script(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, name, signature);
	va_list args;
	va_start(args, signature);
	jboolean result = (*env)->CallStaticBooleanMethodV(env, c, m, args);
	va_end(args);
	return result;
}

/* Hands a call to the named static void method of the class: the answer to an asynchronous
 * MethodResolver call to browser.Script, with the number of the resumer that names the waiting call,
 * or a request's part to browser.Network. */
static void hand(JNIEnv *env, jclass c, const char *name, const char *signature, ...)
{
	jmethodID m = (*env)->GetStaticMethodID(env, c, name, signature);
	va_list args;
	va_start(args, signature);
	(*env)->CallStaticVoidMethodV(env, c, m, args);
	va_end(args);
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

JNIEXPORT jobject JNICALL
Java_com_opera_AppletContext_getJSWindow(JNIEnv *env, jobject self)
{
	jclass c = script(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "getJSWindow", "(I)Ljava/lang/Object;");
	return (*env)->CallStaticObjectMethod(env, c, m, pointer(env, self, "getDocumentPtr"));
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_startCall(JNIEnv *env, jobject self, jobject rc, jstring name, jobjectArray args, jboolean mainThread)
{
	return operation(env, "startCall", "(ILjava/lang/Object;Ljava/lang/String;[Ljava/lang/Object;Z)Z", pointer(env, self, "getESObjectPtr"), rc, name, args, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_startEval(JNIEnv *env, jobject self, jobject rc, jstring source, jboolean mainThread)
{
	return operation(env, "startEval", "(ILjava/lang/Object;Ljava/lang/String;Z)Z", pointer(env, self, "getESObjectPtr"), rc, source, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_getMemberN(JNIEnv *env, jobject self, jobject rc, jstring name, jboolean mainThread)
{
	return operation(env, "getMemberN", "(ILjava/lang/Object;Ljava/lang/String;Z)Z", pointer(env, self, "getESObjectPtr"), rc, name, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_setMemberN(JNIEnv *env, jobject self, jobject rc, jstring name, jobject value, jboolean mainThread)
{
	return operation(env, "setMemberN", "(ILjava/lang/Object;Ljava/lang/String;Ljava/lang/Object;Z)Z", pointer(env, self, "getESObjectPtr"), rc, name, value, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_removeMemberN(JNIEnv *env, jobject self, jobject rc, jstring name, jboolean mainThread)
{
	return operation(env, "removeMemberN", "(ILjava/lang/Object;Ljava/lang/String;Z)Z", pointer(env, self, "getESObjectPtr"), rc, name, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_getSlotN(JNIEnv *env, jobject self, jobject rc, jint index, jboolean mainThread)
{
	return operation(env, "getSlotN", "(ILjava/lang/Object;IZ)Z", pointer(env, self, "getESObjectPtr"), rc, index, mainThread);
}

JNIEXPORT jboolean JNICALL
Java_com_opera_JSObject_setSlotN(JNIEnv *env, jobject self, jobject rc, jint index, jobject value, jboolean mainThread)
{
	return operation(env, "setSlotN", "(ILjava/lang/Object;ILjava/lang/Object;Z)Z", pointer(env, self, "getESObjectPtr"), rc, index, value, mainThread);
}

JNIEXPORT void JNICALL
Java_com_opera_EcmaScriptObject_unProtect(JNIEnv *env, jobject self, jint esObject)
{
	jclass c = script(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "unProtect", "(I)V");
	(*env)->CallStaticVoidMethod(env, c, m, esObject);
}

JNIEXPORT void JNICALL
Java_com_opera_CertificateHandler_acceptCertificateChain(JNIEnv *env, jclass self, jobjectArray chain, jobject sync, jint id)
{
	jclass c = browser(env);
	jmethodID m = (*env)->GetStaticMethodID(env, c, "acceptCertificateChain", "([[BLjava/lang/Object;I)V");
	(*env)->CallStaticVoidMethod(env, c, m, chain, sync, id);
}

JNIEXPORT void JNICALL
Java_com_opera_FindClassThread_setFindClassResult(JNIEnv *env, jobject self, jclass clazz, jobject resumer)
{
	hand(env, script(env), "answer", "(ILjava/lang/Object;Z)V", pointer(env, resumer, "getESObjectPtr"), clazz, JNI_FALSE);
}

JNIEXPORT void JNICALL
Java_com_opera_MethodLookupThread_setMethodLookupResult(JNIEnv *env, jobject self, jint result, jobject resumer)
{
	hand(env, script(env), "answer", "(II)V", pointer(env, resumer, "getESObjectPtr"), result);
}

JNIEXPORT void JNICALL
Java_com_opera_InvocationThread_setInvocationResult(JNIEnv *env, jobject self, jobject result, jobject resumer, jboolean exception)
{
	hand(env, script(env), "answer", "(ILjava/lang/Object;Z)V", pointer(env, resumer, "getESObjectPtr"), result, exception);
}

JNIEXPORT void JNICALL
Java_com_opera_OperaURLConnection_nativeConnect(JNIEnv *env, jobject self, jstring url, jbyte method, jobject is, jobject os, jstring extraHeaders)
{
	hand(env, network(env), "connect", "(Ljava/lang/String;BLjava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V", url, method, is, os, extraHeaders);
}

JNIEXPORT void JNICALL
Java_com_opera_OperaInputStream_starving(JNIEnv *env, jobject self)
{
	hand(env, network(env), "starving", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL
Java_com_opera_OperaInputStream_stopLoading(JNIEnv *env, jobject self)
{
	hand(env, network(env), "stopLoading", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT void JNICALL
Java_com_opera_OperaOutputStream_addData(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
	hand(env, network(env), "addData", "(Ljava/lang/Object;[BI)V", self, data, len);
}

JNIEXPORT void JNICALL
Java_com_opera_OperaOutputStream_doPost(JNIEnv *env, jobject self)
{
	hand(env, network(env), "doPost", "(Ljava/lang/Object;)V", self);
}

JNIEXPORT jint JNICALL
Java_com_opera_MacUtil_getPanelStatus(JNIEnv *env, jclass self, jobject appletPanel)
{
	return pointer(env, appletPanel, "getStatus");
}
