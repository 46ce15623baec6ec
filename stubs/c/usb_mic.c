/*
 * Stand-in for the USB bat mic at the kernel's usbdevfs interface (a device is not rebuilt here).
 * Linked into the test build of pengyusb with -Wl,--wrap=ioctl: the library's ioctl calls on the
 * stand-in's own descriptor are answered here, every other descriptor goes to the real ioctl. The
 * packets come from the Java stand-in, com.example.batsrus.stubs.UsbMicStandIn.nextPacket.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <linux/usbdevice_fs.h>
#include <pthread.h>
#include <stdarg.h>
#include <sys/ioctl.h>
#include <unistd.h>

#define QUEUE 64

int __real_ioctl(int fd, unsigned long request, ...);

static JavaVM *vm;
static jclass stand_in;
static jmethodID next_packet;
static volatile int mic_fd = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct usbdevfs_urb *queue[QUEUE];
static int discarded[QUEUE];
static int queued;

JNIEXPORT jint JNICALL Java_com_example_batsrus_stubs_UsbMicStandIn_openDescriptor(JNIEnv *env, jclass type) {
    (*env)->GetJavaVM(env, &vm);
    if (stand_in == NULL) stand_in = (*env)->NewGlobalRef(env, type);
    next_packet = (*env)->GetStaticMethodID(env, stand_in, "nextPacket", "(I)[S");
    pthread_mutex_lock(&lock);
    queued = 0;
    mic_fd = open("/dev/null", O_RDWR);
    pthread_mutex_unlock(&lock);
    return mic_fd;
}

JNIEXPORT void JNICALL Java_com_example_batsrus_stubs_UsbMicStandIn_closeDescriptor(JNIEnv *env, jclass type) {
    int fd = mic_fd;
    mic_fd = -1;
    if (fd >= 0) close(fd);
}

/* Fills each packet from the Java stand-in; false once it has no more (unplugged or closed). */
static int fill(int fd, struct usbdevfs_urb *urb) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return 0;
    unsigned char *bytes = urb->buffer;
    int offset = 0;
    for (int packet = 0; packet < urb->number_of_packets; packet++) {
        struct usbdevfs_iso_packet_desc *frame = &urb->iso_frame_desc[packet];
        jshortArray array = (*env)->CallStaticObjectMethod(env, stand_in, next_packet, fd);
        if (array == NULL) return 0;
        jsize count = (*env)->GetArrayLength(env, array);
        if (count * 2 > (jsize) frame->length) count = frame->length / 2;
        jshort *samples = (*env)->GetShortArrayElements(env, array, NULL);
        for (int i = 0; i < count; i++) {
            bytes[offset + 2 * i] = samples[i] & 0xff;
            bytes[offset + 2 * i + 1] = (samples[i] >> 8) & 0xff;
        }
        (*env)->ReleaseShortArrayElements(env, array, samples, JNI_ABORT);
        (*env)->DeleteLocalRef(env, array);
        frame->actual_length = count * 2;
        frame->status = 0;
        offset += frame->length;
    }
    urb->status = 0;
    return 1;
}

int __wrap_ioctl(int fd, unsigned long request, ...) {
    va_list arguments;
    va_start(arguments, request);
    void *argument = va_arg(arguments, void *);
    va_end(arguments);
    if (fd < 0 || fd != mic_fd) return __real_ioctl(fd, request, argument);

    int result = 0;
    pthread_mutex_lock(&lock);
    if (request == USBDEVFS_SUBMITURB) {
        if (queued == QUEUE) {
            errno = ENOMEM;
            result = -1;
        } else {
            discarded[queued] = 0;
            queue[queued++] = argument;
        }
        pthread_mutex_unlock(&lock);
        return result;
    }
    if (request == USBDEVFS_DISCARDURB) {
        errno = EINVAL;
        result = -1;
        for (int i = 0; i < queued; i++) {
            if (queue[i] == argument) {
                discarded[i] = 1;
                result = 0;
            }
        }
        pthread_mutex_unlock(&lock);
        return result;
    }
    if (request != USBDEVFS_REAPURB && request != USBDEVFS_REAPURBNDELAY) {
        pthread_mutex_unlock(&lock);
        errno = ENOTTY;
        return -1;
    }
    if (queued == 0) {
        pthread_mutex_unlock(&lock);
        errno = EAGAIN;
        return -1;
    }
    struct usbdevfs_urb *urb = queue[0];
    int was_discarded = discarded[0];
    for (int i = 1; i < queued; i++) {
        queue[i - 1] = queue[i];
        discarded[i - 1] = discarded[i];
    }
    queued--;
    pthread_mutex_unlock(&lock);
    if (was_discarded) {
        urb->status = -ENOENT;
    } else if (!fill(fd, urb)) {
        errno = ENODEV;
        return -1;
    }
    *(struct usbdevfs_urb **) argument = urb;
    return 0;
}
