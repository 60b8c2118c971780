/*
 * Stand-in for the native library libp7zip-jni that com.seldarex.unarchiver.P7Zip loads
 * (System.loadLibrary("p7zip-jni")). It has only the two natives that P7Zip calls,
 * nativeGetEntries and nativeExecute, and hands the archive work on to libarchive
 * (zip, 7z, rar, tar, ...). The callbacks into Java are the ones P7Zip and ProgressDialog2
 * declare for the native side: arcInfoCallback, getPassword, listErrorCallback, updateStatusInfo,
 * totalErrorCB and taskCompleted.
 *
 * Build (stubs/native -> target/native):
 *   gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *       stubs/native/p7zip_jni.c -o target/native/libp7zip-jni.so -larchive
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <errno.h>
#include <fnmatch.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* What the passphrase callback needs: the Java object whose getPassword() is asked. */
struct pass_ctx {
	JNIEnv *env;
	jobject obj;
	jmethodID getPassword;
	char *last;       /* the last answer, kept alive for libarchive */
	int refused;      /* getPassword() answered null or "" */
};

static const char *pass_cb(struct archive *a, void *data)
{
	struct pass_ctx *p = (struct pass_ctx *) data;
	(void) a;
	if (p->refused)
		return NULL;
	jstring s = (jstring) (*p->env)->CallObjectMethod(p->env, p->obj, p->getPassword);
	if ((*p->env)->ExceptionCheck(p->env))
		(*p->env)->ExceptionClear(p->env);
	free(p->last);
	p->last = NULL;
	if (s != NULL) {
		const char *c = (*p->env)->GetStringUTFChars(p->env, s, NULL);
		if (c != NULL && c[0] != '\0')
			p->last = strdup(c);
		if (c != NULL)
			(*p->env)->ReleaseStringUTFChars(p->env, s, c);
		(*p->env)->DeleteLocalRef(p->env, s);
	}
	if (p->last == NULL)
		p->refused = 1;
	return p->last;
}

/* Opens path for reading; *ok tells whether it opened (else archive_error_string says why). */
static struct archive *open_archive(const char *path, struct pass_ctx *p, int *ok)
{
	struct archive *a = archive_read_new();
	archive_read_support_filter_all(a);
	archive_read_support_format_all(a);
	archive_read_set_passphrase_callback(a, p, pass_cb);
	*ok = archive_read_open_filename(a, path, 64 * 1024) == ARCHIVE_OK;
	return a;
}

static const char *entry_name(struct archive_entry *e)
{
	const char *n = archive_entry_pathname_utf8(e);
	return n != NULL ? n : archive_entry_pathname(e);
}

static jstring new_string(JNIEnv *env, const char *s)
{
	return (*env)->NewStringUTF(env, s != NULL ? s : "");
}

static void call_void_string(JNIEnv *env, jobject obj, const char *name, const char *arg)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
	if (m != NULL) {
		jstring s = new_string(env, arg);
		(*env)->CallVoidMethod(env, obj, m, s);
		(*env)->DeleteLocalRef(env, s);
	}
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionClear(env);
	(*env)->DeleteLocalRef(env, cls);
}

/* public native ArrayList<FileInfo> nativeGetEntries(String zipName); */
JNIEXPORT jobject JNICALL
Java_com_seldarex_unarchiver_P7Zip_nativeGetEntries(JNIEnv *env, jobject thiz, jstring zipName)
{
	if (zipName == NULL)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, zipName, NULL);
	jclass p7 = (*env)->GetObjectClass(env, thiz);
	struct pass_ctx pc = { env, thiz, (*env)->GetMethodID(env, p7, "getPassword", "()Ljava/lang/String;"), NULL, 0 };
	jmethodID arcInfo = (*env)->GetMethodID(env, p7, "arcInfoCallback", "(JJIILjava/lang/String;)V");

	jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
	jmethodID listInit = (*env)->GetMethodID(env, listCls, "<init>", "()V");
	jmethodID listAdd = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	jclass infoCls = (*env)->FindClass(env, "com/seldarex/arcfilemanager/entity/FileInfo");
	jmethodID infoInit = (*env)->GetMethodID(env, infoCls, "<init>", "(Ljava/lang/String;IZJ)V");
	jobject list = NULL;

	int ok;
	struct archive *a = open_archive(path, &pc, &ok);
	struct archive_entry *e;
	int r;
	if (!ok) {
		call_void_string(env, thiz, "listErrorCallback", archive_error_string(a));
	} else {
		long long total = 0;
		int encrypted = 0;
		list = (*env)->NewObject(env, listCls, listInit);
		while ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN) {
			jstring name = new_string(env, entry_name(e));
			jboolean dir = archive_entry_filetype(e) == AE_IFDIR;
			jobject info = (*env)->NewObject(env, infoCls, infoInit, name,
					(jint) archive_entry_mtime(e), dir, (jlong) archive_entry_size(e));
			(*env)->CallBooleanMethod(env, list, listAdd, info);
			(*env)->DeleteLocalRef(env, info);
			(*env)->DeleteLocalRef(env, name);
			total += archive_entry_size(e);
			if (archive_entry_is_encrypted(e))
				encrypted = 1;
			archive_read_data_skip(a);
		}
		if (r != ARCHIVE_EOF) {
			call_void_string(env, thiz, "listErrorCallback", archive_error_string(a));
		} else if (arcInfo != NULL) {
			struct stat st;
			long long packed = stat(path, &st) == 0 ? (long long) st.st_size : 0;
			jstring method = new_string(env, archive_format_name(a));
			(*env)->CallVoidMethod(env, thiz, arcInfo, (jlong) total, (jlong) packed,
					(jint) (total > 0 ? packed * 100 / total : 0), (jint) encrypted, method);
			if ((*env)->ExceptionCheck(env))
				(*env)->ExceptionClear(env);
			(*env)->DeleteLocalRef(env, method);
		}
	}
	archive_read_free(a);
	free(pc.last);
	(*env)->ReleaseStringUTFChars(env, zipName, path);
	return list;
}

/* Makes every missing folder of path (up to its last '/'). */
static void make_parents(char *path)
{
	for (char *s = strchr(path + 1, '/'); s != NULL; s = strchr(s + 1, '/')) {
		*s = '\0';
		mkdir(path, 0755);
		*s = '/';
	}
}

/* A name that stays inside the destination: not absolute and no ".." part. */
static int safe_name(const char *n)
{
	if (n == NULL || n[0] == '\0' || n[0] == '/')
		return 0;
	for (const char *s = n; (s = strstr(s, "..")) != NULL; s += 2)
		if ((s == n || s[-1] == '/' || s[-1] == '\\') && (s[2] == '\0' || s[2] == '/' || s[2] == '\\'))
			return 0;
	return 1;
}

static int wanted(const char *name, char **files, int nfiles)
{
	if (nfiles < 0)
		return 1; /* null: every entry */
	for (int i = 0; i < nfiles; i++)
		if (strcmp(files[i], name) == 0 || fnmatch(files[i], name, 0) == 0)
			return 1;
	return 0;
}

/* Writes the current entry's data to out; 0 on success. */
static int write_entry(struct archive *a, const char *out)
{
	FILE *f = fopen(out, "wb");
	if (f == NULL)
		return -1;
	char buf[64 * 1024];
	la_ssize_t n;
	while ((n = archive_read_data(a, buf, sizeof buf)) > 0) {
		if (fwrite(buf, 1, (size_t) n, f) != (size_t) n) {
			n = -1;
			break;
		}
	}
	fclose(f);
	if (n < 0) {
		remove(out);
		return -1;
	}
	return 0;
}

/*
 * private native void nativeExecute(ProgressDialog2 dialog, String zipName, int mode,
 *                                   String[] xflags, String[] files);
 * Only mode 3 (extract) is sent. Switches: "-o<dir>" the destination, "-aoa" overwrite (always).
 */
JNIEXPORT void JNICALL
Java_com_seldarex_unarchiver_P7Zip_nativeExecute(JNIEnv *env, jobject thiz, jobject dialog,
		jstring zipName, jint mode, jobjectArray xflags, jobjectArray files)
{
	(void) thiz;
	if (zipName == NULL || dialog == NULL || mode != 3)
		return;
	const char *path = (*env)->GetStringUTFChars(env, zipName, NULL);
	char *dest = strdup(".");
	int nflags = xflags != NULL ? (*env)->GetArrayLength(env, xflags) : 0;
	for (int i = 0; i < nflags; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, xflags, i);
		if (s == NULL)
			continue;
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		if (strncmp(c, "-o", 2) == 0 && c[2] != '\0') {
			free(dest);
			dest = strdup(c + 2);
		}
		(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
	}
	int nfiles = files != NULL ? (*env)->GetArrayLength(env, files) : -1;
	char **names = calloc(nfiles > 0 ? nfiles : 1, sizeof(char *));
	for (int i = 0; i < nfiles; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, files, i);
		const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
		names[i] = strdup(c != NULL ? c : "");
		if (c != NULL)
			(*env)->ReleaseStringUTFChars(env, s, c);
		if (s != NULL)
			(*env)->DeleteLocalRef(env, s);
	}

	jclass dlg = (*env)->GetObjectClass(env, dialog);
	struct pass_ctx pc = { env, dialog, (*env)->GetMethodID(env, dlg, "getPassword", "()Ljava/lang/String;"), NULL, 0 };
	jmethodID status = (*env)->GetMethodID(env, dlg, "updateStatusInfo", "(ILjava/lang/String;)I");
	jmethodID completed = (*env)->GetMethodID(env, dlg, "taskCompleted", "()V");
	jmethodID errorsCb = (*env)->GetMethodID(env, dlg, "totalErrorCB", "(Ljava/util/ArrayList;)V");
	jclass listCls = (*env)->FindClass(env, "java/util/ArrayList");
	jobject errors = (*env)->NewObject(env, listCls, (*env)->GetMethodID(env, listCls, "<init>", "()V"));
	jmethodID listAdd = (*env)->GetMethodID(env, listCls, "add", "(Ljava/lang/Object;)Z");
	int nerrors = 0;

	struct stat st;
	long long packed = stat(path, &st) == 0 && st.st_size > 0 ? (long long) st.st_size : 1;
	int ok;
	struct archive *a = open_archive(path, &pc, &ok);
	struct archive_entry *e;
	int r;
	if (!ok) {
		call_void_string(env, dialog, "archiveError", path);
	} else {
		while (!pc.refused && ((r = archive_read_next_header(a, &e)) == ARCHIVE_OK || r == ARCHIVE_WARN)) {
			const char *name = entry_name(e);
			if (!wanted(name, names, nfiles))
				continue;
			int type = archive_entry_filetype(e);
			if (status != NULL) {
				jstring s = new_string(env, name);
				int percent = (int) (archive_filter_bytes(a, -1) * 100 / packed);
				(*env)->CallIntMethod(env, dialog, status, percent > 100 ? 100 : percent, s);
				if ((*env)->ExceptionCheck(env))
					(*env)->ExceptionClear(env);
				(*env)->DeleteLocalRef(env, s);
			}
			if (type != AE_IFDIR && type != AE_IFREG)
				continue;
			int failed = !safe_name(name);
			if (!failed) {
				size_t len = strlen(dest) + strlen(name) + 2;
				char *out = malloc(len);
				snprintf(out, len, "%s/%s", dest, name);
				make_parents(out);
				if (type == AE_IFDIR)
					failed = mkdir(out, 0755) != 0 && errno != EEXIST;
				else
					failed = write_entry(a, out) != 0;
				free(out);
			}
			if (failed && !pc.refused) {
				jstring s = new_string(env, name);
				(*env)->CallBooleanMethod(env, errors, listAdd, s);
				(*env)->DeleteLocalRef(env, s);
				nerrors++;
			}
		}
		if (nerrors > 0 && errorsCb != NULL)
			(*env)->CallVoidMethod(env, dialog, errorsCb, errors);
		/* A refused password ends the task without completing it. */
		if (!pc.refused && completed != NULL)
			(*env)->CallVoidMethod(env, dialog, completed);
		if ((*env)->ExceptionCheck(env))
			(*env)->ExceptionClear(env);
	}
	archive_read_free(a);
	free(pc.last);
	for (int i = 0; i < nfiles; i++)
		free(names[i]);
	free(names);
	free(dest);
	(*env)->ReleaseStringUTFChars(env, zipName, path);
}
