/*
 * Stand-in for JNotify's native Linux library (libjnotify.so), not JNotify's own code.
 * The library in the jnotify 0.94 jar is built for x86-64 only; this one implements the five
 * native methods of net.contentobjects.jnotify.linux.JNotify_linux over Linux inotify,
 * so that the build can compile it for the machine's own architecture.
 */
#include <errno.h>
#include <string.h>
#include <unistd.h>
#include <sys/inotify.h>
#include <jni.h>

static int fd = -1;

/* 0, or the errno of inotify_init */
JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeInit(JNIEnv *env, jclass cls)
{
	fd = inotify_init();
	return fd < 0 ? errno : 0;
}

/* the watch descriptor, or minus errno */
JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeAddWatch(JNIEnv *env, jclass cls, jstring path, jint mask)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int wd = inotify_add_watch(fd, p, (uint32_t) mask);
	int err = errno;
	(*env)->ReleaseStringUTFChars(env, path, p);
	return wd < 0 ? -err : wd;
}

/* 0, or errno */
JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeRemoveWatch(JNIEnv *env, jclass cls, jint wd)
{
	return inotify_rm_watch(fd, wd) < 0 ? errno : 0;
}

JNIEXPORT jstring JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_getErrorDesc(JNIEnv *env, jclass cls, jlong err)
{
	return (*env)->NewStringUTF(env, strerror((int) err));
}

/* reads events without end and hands each to JNotify_linux.callbackProcessEvent(name, wd, mask, cookie) */
JNIEXPORT jint JNICALL Java_net_contentobjects_jnotify_linux_JNotify_1linux_nativeNotifyLoop(JNIEnv *env, jclass cls)
{
	char buf[64 * 1024] __attribute__ ((aligned(__alignof__(struct inotify_event))));
	jmethodID callback = (*env)->GetStaticMethodID(env, cls, "callbackProcessEvent", "(Ljava/lang/String;III)V");
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID intern = (*env)->GetMethodID(env, stringClass, "intern", "()Ljava/lang/String;");
	/* an event on the watched path itself has no name: JNotifyAdapterLinux compares it with the literal "", so it gets the interned "" */
	jstring empty = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, ""), intern);
	if (callback == NULL || empty == NULL)
		return -1;
	for (;;) {
		ssize_t len = read(fd, buf, sizeof buf);
		if (len < 0) {
			if (errno == EINTR)
				continue;
			return errno;
		}
		for (char *ptr = buf; ptr < buf + len; ) {
			struct inotify_event *event = (struct inotify_event *) ptr;
			jstring name = event->len ? (*env)->NewStringUTF(env, event->name) : empty;
			(*env)->CallStaticVoidMethod(env, cls, callback, name, (jint) event->wd, (jint) event->mask, (jint) event->cookie);
			/* one bad event must not end the watching */
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionDescribe(env);
			if (name != empty)
				(*env)->DeleteLocalRef(env, name);
			ptr += sizeof(struct inotify_event) + event->len;
		}
	}
}
