/*
 * Stand-in for the USB link to the RF dongle: a Robolectric shadow of UsbDeviceConnection, named
 * in robolectric.properties. Bytes written to the OUT endpoint go to the attached RfDongle frame by
 * frame; its answers come back on the IN endpoint of the same connection, its replyGapMs apart.
 */
package com.dratador.dongle;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class ShadowDongleConnection {
    private static final String FRAME_TAIL = "*CS#";

    private static final class Answer {
        final long dueNanos;
        byte[] bytes;

        Answer(long dueNanos, byte[] bytes) {
            this.dueNanos = dueNanos;
            this.bytes = bytes;
        }
    }

    private final StringBuilder written = new StringBuilder();
    private final ArrayDeque<Answer> answers = new ArrayDeque<>();
    private boolean closed;

    /**
     * Unlike Android, whose claimInterface claims the given interface and, with force, detaches a
     * kernel driver, this stub ignores both arguments, fails only after close(), and just marks
     * the attached RfDongle as claimed.
     */
    @Implementation
    protected synchronized boolean claimInterface(UsbInterface usbInterface, boolean force) {
        if (closed) return false;
        RfDongle.attached.claimed = true;
        return true;
    }

    @Implementation
    protected synchronized boolean releaseInterface(UsbInterface usbInterface) {
        RfDongle.attached.claimed = false;
        return !closed;
    }

    @Implementation
    protected synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? toDongle(buffer, offset, length) : fromDongle(buffer, offset, length, timeout);
    }

    private synchronized int toDongle(byte[] buffer, int offset, int length) {
        String bytes = new String(buffer, offset, length, StandardCharsets.US_ASCII);
        if (closed || RfDongle.attached.unplugged(bytes)) return -1;
        written.append(bytes);
        for (int end; (end = written.indexOf(FRAME_TAIL)) >= 0; ) {
            String frame = written.substring(0, end + FRAME_TAIL.length());
            written.delete(0, frame.length());
            long due = System.nanoTime();
            for (String answer : RfDongle.attached.answer(frame)) {
                answers.add(new Answer(due, answer.getBytes(StandardCharsets.US_ASCII)));
                due += TimeUnit.MILLISECONDS.toNanos(RfDongle.attached.replyGapMs);
            }
        }
        notifyAll();
        return length;
    }

    /** Waits for the next answer that is due, at most timeout ms (0: no limit); -1 if none. */
    private synchronized int fromDongle(byte[] buffer, int offset, int length, int timeout) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout);
        try {
            while (!closed) {
                Answer next = answers.peek();
                long now = System.nanoTime();
                if (next != null && next.dueNanos <= now) {
                    int count = Math.min(length, next.bytes.length);
                    System.arraycopy(next.bytes, 0, buffer, offset, count);
                    next.bytes = Arrays.copyOfRange(next.bytes, count, next.bytes.length);
                    if (next.bytes.length == 0) answers.poll();
                    return count;
                }
                if (timeout != 0 && deadline <= now) return -1;
                long wait = next != null ? next.dueNanos - now : Long.MAX_VALUE;
                TimeUnit.NANOSECONDS.timedWait(this, timeout != 0 ? Math.min(wait, deadline - now) : wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }
}
