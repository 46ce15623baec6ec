/*
 * pengyusb: streams the bat mic's isochronous IN endpoint through the kernel's usbdevfs interface
 * on the descriptor that UsbDeviceConnection opened, and hands the 16-bit little-endian mono samples
 * of each reaped URB's good packets, in order, to NativeUsbCapture.onNativeSamples as one block.
 */
#include <errno.h>
#include <jni.h>
#include <linux/usbdevice_fs.h>
#include <stdlib.h>
#include <sys/ioctl.h>

#define URBS 8
#define PACKETS_PER_URB 8

static volatile int cancelled;
static volatile int stream_fd = -1;
static struct usbdevfs_urb *urbs[URBS];

static void deliver(JNIEnv *env, jclass capture, jmethodID on_samples, struct usbdevfs_urb *urb, int max_packet) {
    const unsigned char *bytes = urb->buffer;
    jshort samples[urb->number_of_packets * max_packet / 2];
    int total = 0;
    for (int packet = 0; packet < urb->number_of_packets; packet++) {
        struct usbdevfs_iso_packet_desc *frame = &urb->iso_frame_desc[packet];
        int count = frame->actual_length / 2;
        if (frame->status != 0 || count <= 0) continue;
        const unsigned char *data = bytes + packet * max_packet;
        for (int i = 0; i < count; i++) samples[total++] = (jshort) (data[2 * i] | (data[2 * i + 1] << 8));
    }
    jshortArray array = (*env)->NewShortArray(env, total);
    if (array == NULL) return;
    (*env)->SetShortArrayRegion(env, array, 0, total, samples);
    (*env)->CallStaticVoidMethod(env, capture, on_samples, array);
    (*env)->DeleteLocalRef(env, array);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Returns 0 once nativeCancel ended the stream, else the errno that ended it (ENODEV when unplugged). */
JNIEXPORT jint JNICALL Java_com_example_batsrus_NativeUsbCapture_nativeStream(
        JNIEnv *env, jobject thiz, jint fd, jint endpoint, jint max_packet) {
    jclass capture = (*env)->GetObjectClass(env, thiz);
    jmethodID on_samples = (*env)->GetStaticMethodID(env, capture, "onNativeSamples", "([S)V");
    if (on_samples == NULL || max_packet <= 0) return EINVAL;
    cancelled = 0;
    int result = 0;
    int in_flight = 0;
    for (int i = 0; i < URBS; i++) {
        struct usbdevfs_urb *urb = calloc(1, sizeof(*urb) + PACKETS_PER_URB * sizeof(struct usbdevfs_iso_packet_desc));
        urb->type = USBDEVFS_URB_TYPE_ISO;
        urb->endpoint = endpoint;
        urb->flags = USBDEVFS_URB_ISO_ASAP;
        urb->buffer = calloc(PACKETS_PER_URB, max_packet);
        urb->buffer_length = PACKETS_PER_URB * max_packet;
        urb->number_of_packets = PACKETS_PER_URB;
        for (int packet = 0; packet < PACKETS_PER_URB; packet++) urb->iso_frame_desc[packet].length = max_packet;
        urbs[i] = urb;
    }
    stream_fd = fd;
    for (int i = 0; i < URBS && result == 0; i++) {
        if (ioctl(fd, USBDEVFS_SUBMITURB, urbs[i]) < 0) result = errno;
        else in_flight++;
    }
    while (result == 0 && !cancelled) {
        struct usbdevfs_urb *urb = NULL;
        if (ioctl(fd, USBDEVFS_REAPURB, &urb) < 0) {
            if (errno != EINTR) result = errno;
            continue;
        }
        in_flight--;
        if (cancelled) break;
        deliver(env, capture, on_samples, urb, max_packet);
        if (ioctl(fd, USBDEVFS_SUBMITURB, urb) < 0) result = errno;
        else in_flight++;
    }
    stream_fd = -1;
    for (int i = 0; i < URBS; i++) ioctl(fd, USBDEVFS_DISCARDURB, urbs[i]);
    /* The kernel owns a submitted URB until it is reaped; one that can't be reaped is left, not freed. */
    while (in_flight > 0) {
        struct usbdevfs_urb *urb = NULL;
        if (ioctl(fd, USBDEVFS_REAPURB, &urb) < 0) break;
        in_flight--;
    }
    if (in_flight == 0) {
        for (int i = 0; i < URBS; i++) {
            free(urbs[i]->buffer);
            free(urbs[i]);
            urbs[i] = NULL;
        }
    }
    return result;
}

/* Ends the stream: the discarded URBs wake the blocking reap. */
JNIEXPORT void JNICALL Java_com_example_batsrus_NativeUsbCapture_nativeCancel(JNIEnv *env, jobject thiz) {
    cancelled = 1;
    int fd = stream_fd;
    if (fd < 0) return;
    for (int i = 0; i < URBS; i++) {
        if (urbs[i] != NULL) ioctl(fd, USBDEVFS_DISCARDURB, urbs[i]);
    }
}
