/*
 * Stand-in for the native data-manager library (edcldtm-x64) that
 * manager.EnDeCloudLauncherDataManager loads; the real library is not here.
 *
 * Local commands and their replies are small text files in the data folder, one pair per service
 * (edc = main service, edcf = file service), each written whole under a temporary name and then
 * renamed:
 *   batch id\n command\n status\n time in ms\n checksum\n
 * The checksum is the FNV-1a 64 hash (16 hex digits) of the first four lines. A command carries
 * the status UNKNOWN; the stand-in services (stubs/service) answer in <name>.lrsp.
 * File encryption hands on to util.CryptoUtil with this stand-in's own AES key and IV.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

static char dataDir[4096];

static const jbyte key[32] = {
    0x3a, 0x71, 0x0c, 0x95, 0x5e, 0x22, 0xd8, 0x47, 0x19, 0xb3, 0x6f, 0x80, 0x2d, 0xe4, 0x53, 0x0a,
    0x8c, 0x31, 0x7b, 0xf6, 0x44, 0x9d, 0x05, 0xc2, 0x68, 0x1e, 0xa7, 0x5b, 0x90, 0x3f, 0xd1, 0x76
};

static const jbyte iv[16] = {
    0x52, 0x0e, 0xb9, 0x64, 0x17, 0xca, 0x83, 0x2f, 0x71, 0xdd, 0x48, 0x06, 0xf3, 0x9a, 0x25, 0xbe
};

static unsigned long long checksum(const char *text) {
    unsigned long long hash = 0xcbf29ce484222325ULL;
    for (; *text; text++) {
        hash ^= (unsigned char) *text;
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

/* The service file name (without extension) that a command or a reply target belongs to. */
static const char *serviceName(const char *name) {
    if (strcmp(name, "RESET_ADMIN_PASSWORD_TO_DEFAULT") == 0 || strcmp(name, "SHUTDOWN_SERVICE") == 0
            || strcmp(name, "MAIN_SERVICE") == 0) {
        return "edc";
    }
    if (strcmp(name, "SHUTDOWN_FILE_SERVICE") == 0 || strcmp(name, "FILE_SERVICE") == 0) {
        return "edcf";
    }
    return NULL;
}

JNIEXPORT jint JNICALL Java_sw_programme_endecloudserverlauncher_manager_EnDeCloudLauncherDataManager_initialize(
        JNIEnv *env, jclass cls, jstring path) {
    if (path == NULL) {
        return 1;
    }
    const char *dir = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int ok = strlen(dir) < sizeof(dataDir) && stat(dir, &st) == 0 && S_ISDIR(st.st_mode);
    if (ok) {
        strcpy(dataDir, dir);
    }
    (*env)->ReleaseStringUTFChars(env, path, dir);
    return ok ? 0 : 1;
}

JNIEXPORT jint JNICALL Java_sw_programme_endecloudserverlauncher_manager_EnDeCloudLauncherDataManager_executeLocalCommand(
        JNIEnv *env, jclass cls, jstring commandName, jstring batchIdString) {
    if (dataDir[0] == '\0' || commandName == NULL || batchIdString == NULL) {
        return 1;
    }
    const char *command = (*env)->GetStringUTFChars(env, commandName, NULL);
    const char *batchId = (*env)->GetStringUTFChars(env, batchIdString, NULL);
    const char *name = serviceName(command);
    int result = 2;
    if (name != NULL && strlen(command) < 256 && strlen(batchId) < 256) {
        struct timeval now;
        gettimeofday(&now, NULL);
        char body[640];
        snprintf(body, sizeof(body), "%s\n%s\nUNKNOWN\n%lld\n", batchId, command,
                 (long long) now.tv_sec * 1000 + now.tv_usec / 1000);

        char tmpPath[4200], path[4200];
        snprintf(tmpPath, sizeof(tmpPath), "%s/%s-tmp.lcmd", dataDir, name);
        snprintf(path, sizeof(path), "%s/%s.lcmd", dataDir, name);
        FILE *file = fopen(tmpPath, "w");
        result = 3;
        if (file != NULL) {
            int written = fprintf(file, "%s%016llx\n", body, checksum(body)) > 0;
            if (fclose(file) == 0 && written && rename(tmpPath, path) == 0) {
                result = 0;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, commandName, command);
    (*env)->ReleaseStringUTFChars(env, batchIdString, batchId);
    return result;
}

JNIEXPORT jobject JNICALL Java_sw_programme_endecloudserverlauncher_manager_EnDeCloudLauncherDataManager_getLocalCommandResponse(
        JNIEnv *env, jclass cls, jstring targetName) {
    if (dataDir[0] == '\0' || targetName == NULL) {
        return NULL;
    }
    const char *target = (*env)->GetStringUTFChars(env, targetName, NULL);
    const char *name = serviceName(target);
    char path[4200];
    if (name != NULL) {
        snprintf(path, sizeof(path), "%s/%s.lrsp", dataDir, name);
    }
    (*env)->ReleaseStringUTFChars(env, targetName, target);
    if (name == NULL) {
        return NULL;
    }

    char content[1024];
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        return NULL;
    }
    size_t length = fread(content, 1, sizeof(content) - 1, file);
    fclose(file);
    content[length] = '\0';

    /* split into the five lines; the fifth is the checksum over the four before it */
    char *lines[5];
    char *cursor = content;
    for (int i = 0; i < 5; i++) {
        char *end = strchr(cursor, '\n');
        if (end == NULL) {
            return NULL;
        }
        lines[i] = cursor;
        cursor = end + 1;
    }
    char expected[17];
    char saved = *lines[4];
    *lines[4] = '\0';
    snprintf(expected, sizeof(expected), "%016llx", checksum(content));
    *lines[4] = saved;
    for (int i = 0; i < 5; i++) {
        *strchr(lines[i], '\n') = '\0';
    }
    if (strcmp(expected, lines[4]) != 0) {
        return NULL;
    }

    jclass dataClass = (*env)->FindClass(env, "sw/programme/endecloudserverlauncher/model/LocalCommandResponseData");
    if (dataClass == NULL) {
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, dataClass, "<init>",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JLjava/lang/String;)V");
    if (constructor == NULL) {
        return NULL;
    }
    long long timeMillis = 0;
    sscanf(lines[3], "%lld", &timeMillis);
    return (*env)->NewObject(env, dataClass, constructor,
            (*env)->NewStringUTF(env, lines[0]), (*env)->NewStringUTF(env, lines[1]),
            (*env)->NewStringUTF(env, lines[2]), (jlong) timeMillis, (*env)->NewStringUTF(env, lines[4]));
}

/* Calls CryptoUtil.encryptFile or decryptFile; 0 when the output file was written. */
static jint cryptFile(JNIEnv *env, const char *methodName, jstring inputPath, jstring outputPath,
        jobject progressListener, jobject worker) {
    if (inputPath == NULL || outputPath == NULL) {
        return 1;
    }
    jclass cryptoClass = (*env)->FindClass(env, "sw/programme/endecloudserverlauncher/util/CryptoUtil");
    jmethodID method = cryptoClass == NULL ? NULL : (*env)->GetStaticMethodID(env, cryptoClass, methodName,
            "([B[BLjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Lsw/programme/endecloudserverlauncher/listener/ProgressListener;Ljavax/swing/SwingWorker;)V");
    if (method == NULL) {
        (*env)->ExceptionClear(env);
        return 2;
    }

    const char *output = (*env)->GetStringUTFChars(env, outputPath, NULL);
    char outputFile[4096];
    snprintf(outputFile, sizeof(outputFile), "%s", output);
    (*env)->ReleaseStringUTFChars(env, outputPath, output);
    /* so that an existing file does not pass for this call's output */
    unlink(outputFile);

    jbyteArray keyBytes = (*env)->NewByteArray(env, sizeof(key));
    (*env)->SetByteArrayRegion(env, keyBytes, 0, sizeof(key), key);
    jbyteArray ivBytes = (*env)->NewByteArray(env, sizeof(iv));
    (*env)->SetByteArrayRegion(env, ivBytes, 0, sizeof(iv), iv);
    (*env)->CallStaticVoidMethod(env, cryptoClass, method, keyBytes, ivBytes,
            (*env)->NewStringUTF(env, "AES"), (*env)->NewStringUTF(env, "AES/CBC/PKCS5Padding"),
            inputPath, outputPath, progressListener, worker);

    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return 3;
    }
    return access(outputFile, F_OK) == 0 ? 0 : 4;
}

JNIEXPORT jint JNICALL Java_sw_programme_endecloudserverlauncher_manager_EnDeCloudLauncherDataManager_encryptFile(
        JNIEnv *env, jclass cls, jstring inputPath, jstring outputPath, jobject progressListener, jobject worker) {
    return cryptFile(env, "encryptFile", inputPath, outputPath, progressListener, worker);
}

JNIEXPORT jint JNICALL Java_sw_programme_endecloudserverlauncher_manager_EnDeCloudLauncherDataManager_decryptFile(
        JNIEnv *env, jclass cls, jstring inputPath, jstring outputPath, jobject progressListener, jobject worker) {
    return cryptFile(env, "decryptFile", inputPath, outputPath, progressListener, worker);
}
