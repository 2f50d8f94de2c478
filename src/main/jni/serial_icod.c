/*
 * serial_icod: the native half of com.talrenia.serial.SerialPort. A raw termios serial port; every
 * call but open takes the descriptor from the object's "fd" field.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define FN(name) Java_com_talrenia_serial_SerialPort_native_1##name

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
    case 1200: return B1200;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 921600: return B921600;
    default: return 0;
    }
}

static int get_fd(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "fd", "I");
    return (*env)->GetIntField(env, thiz, field);
}

static void throw_io(JNIEnv *env, const char *what) {
    char message[160];
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

JNIEXPORT jint JNICALL FN(open)(JNIEnv *env, jobject thiz, jstring name, jint baudrate, jint flags,
                                jint readSize) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || readSize < 0) return -1;
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (fd < 0) return -1;
    struct termios tio;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag |= CLOCAL | CREAD;
    /* A read waits for readSize bytes (at most 255), or 0.1 s after the last byte. */
    tio.c_cc[VMIN] = readSize > 255 ? 255 : readSize;
    tio.c_cc[VTIME] = 1;
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL FN(close)(JNIEnv *env, jobject thiz) {
    jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "fd", "I");
    close((*env)->GetIntField(env, thiz, field));
    (*env)->SetIntField(env, thiz, field, -1);
}

static jint read_into(JNIEnv *env, int fd, void *buffer, jint size) {
    ssize_t n = read(fd, buffer, (size_t) size);
    if (n < 0) {
        if (errno == EAGAIN) return 0;
        throw_io(env, "read");
        return -1;
    }
    return (jint) n;
}

static jint write_from(JNIEnv *env, int fd, const void *buffer, jint size) {
    ssize_t n = write(fd, buffer, (size_t) size);
    if (n < 0) {
        throw_io(env, "write");
        return -1;
    }
    return (jint) n;
}

JNIEXPORT jint JNICALL FN(read_1direct)(JNIEnv *env, jobject thiz, jobject buffer, jint size) {
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (address == NULL || size < 0) return -1;
    return read_into(env, get_fd(env, thiz), address, size > capacity ? (jint) capacity : size);
}

JNIEXPORT jint JNICALL FN(read_1array)(JNIEnv *env, jobject thiz, jbyteArray array, jint size) {
    jint length = (*env)->GetArrayLength(env, array);
    if (size < 0) return -1;
    if (size > length) size = length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jint n = read_into(env, get_fd(env, thiz), bytes, size);
    (*env)->ReleaseByteArrayElements(env, array, bytes, 0);
    return n;
}

JNIEXPORT jint JNICALL FN(write_1direct)(JNIEnv *env, jobject thiz, jobject buffer, jint size) {
    void *address = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    if (address == NULL || size < 0) return -1;
    return write_from(env, get_fd(env, thiz), address, size > capacity ? (jint) capacity : size);
}

JNIEXPORT jint JNICALL FN(write_1array)(JNIEnv *env, jobject thiz, jbyteArray array, jint size) {
    jint length = (*env)->GetArrayLength(env, array);
    if (size < 0) return -1;
    if (size > length) size = length;
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    jint n = write_from(env, get_fd(env, thiz), bytes, size);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL FN(send_1break)(JNIEnv *env, jobject thiz) {
    tcsendbreak(get_fd(env, thiz), 0);
}

/* controlLine names the queue: TCIFLUSH (0), TCOFLUSH (1) or TCIOFLUSH (2). */
JNIEXPORT jint JNICALL FN(flush)(JNIEnv *env, jobject thiz, jint controlLine) {
    return tcflush(get_fd(env, thiz), controlLine) == 0 ? 0 : -1;
}

/* Sets the descriptor's status flags, such as O_NONBLOCK for reads that never wait. */
JNIEXPORT void JNICALL FN(readFlag)(JNIEnv *env, jobject thiz, jint flag) {
    fcntl(get_fd(env, thiz), F_SETFL, flag);
}

/* 1 when input is waiting within inTime milliseconds, 0 when not. */
JNIEXPORT jint JNICALL FN(poll)(JNIEnv *env, jobject thiz, jint inTime) {
    struct pollfd p = {get_fd(env, thiz), POLLIN, 0};
    int n = poll(&p, 1, inTime);
    if (n < 0) {
        throw_io(env, "poll");
        return -1;
    }
    return n > 0 && (p.revents & POLLIN) ? 1 : 0;
}
