/*
 * Drives a USB barcode scanner on Android: it opens the device, claims its HID and vendor-specific
 * interfaces, records the bulk IN endpoints, and then runs a reader thread that keeps one
 * asynchronous UsbRequest queued on an image endpoint and one on a video endpoint. Each stream
 * arrives as a 32-byte header followed by data reads sized to the bytes still owed, and per-stream
 * start flags, length counters and accumulation buffers record which phase each stream is in.
 * Completed video frames and JPEG or BMP images go straight to scannerListener, while ISO15434
 * document-capture images are unwrapped first and only their embedded bitmap is forwarded. start
 * opens the connection and endpoints before launching the thread, and stop only clears the flag
 * that the read loop checks after each completion.
 */
package com.galvedex.peripherservice.scanner.sdk;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Acts as its own Runnable: start launches a thread over this instance and run enters the bulk
 * read loop, which updates the image and video stream state declared below.
 */
public class UsbScanner extends Scanner {
    private UsbInterface mIntfHid;
    /**
     * Set during enumeration to the last IN endpoint found on the HID interface.
     */
    private UsbEndpoint mEndpointHidIn;
    /**
     * The IN endpoint at index 0 of the vendor-specific interface; bulkReader identifies image
     * completions by comparing against this reference.
     */
    private UsbEndpoint mEndpointBulkInImage;
    /**
     * Any IN endpoint of the vendor-specific interface other than index 0, so the last such
     * endpoint wins.
     */
    private UsbEndpoint mEndpointBulkInVideo;
    private UsbEndpoint mEndpointBulkOut;
    private Thread runThread = null;
    /**
     * True means the next completed image read is parsed as a 32-byte header; false means it is
     * appended as image data. processImageHeader clears it and processImageData sets it again once
     * a whole image is delivered.
     */
    private boolean imagePacketStart = true;
    /**
     * Same header/data switch for the video stream, cleared only when a header passes validation.
     */
    private boolean videoPacketStart = true;
    /**
     * Collects image data reads until imagePacketCurrentLen reaches imagePacketTotalLen, then is
     * reset.
     */
    private ByteArrayOutputStream imageData;
    private ByteArrayOutputStream videoData;
    /**
     * Byte count announced by the last image header; bulkReader subtracts the accumulated count
     * from it to size the next read.
     */
    private int imagePacketTotalLen;
    private int imagePacketCurrentLen;
    private int videoPacketTotalLen;
    private int videoPacketCurrentLen;
    /**
     * Written by both header parsers and read by processImageData to pick how a finished image is
     * delivered.
     */
    private int imageType = 0;
    private UsbRequest request;
    /**
     * The one outstanding request on the image endpoint; each new read closes the previous object
     * and replaces it.
     */
    private UsbRequest imageRequest;
    private UsbRequest videoRequest;

    /**
     * Concatenates decode payloads across a multi-packet barcode report until the last packet
     * arrives.
     */
    ByteArrayOutputStream dataArray = new ByteArrayOutputStream();

    /**
     * The accumulation streams are created once here and reset after every complete frame, so they
     * live across start and stop cycles.
     */
    protected UsbScanner(Context context, UsbDevice device) {
        super(context, device);
        imageData = new ByteArrayOutputStream();
        videoData = new ByteArrayOutputStream();
    }

    @Override
    public void start() {
        // Both checks are needed because stop clears runThread, so a new thread can only start
        // once isRunning is false and no thread is recorded.
        if (!isRunning && runThread == null) {
            // Opening here means enumerateEndPointsAndStartReading reuses this connection instead
            // of opening its own.
            connection = usbManager.openDevice(hwDevice);
            if (enumerateEndPointsAndStartReading()) {
                isRunning = true;
                runThread = new Thread(this);
                runThread.start();
            }
        }
    }

    @Override
    public void stop() {
        // The read loop tests isRunning only after requestWait returns, so the thread ends after
        // the next completion or a null return rather than at once.
        isRunning = false;
        if (runThread != null) {
            runThread.interrupt();
        }
        // Clearing the reference lets a later start create a fresh thread.
        runThread = null;
    }

    @Override
    public void run() {
        // Body of the thread created in start.
        bulkReader();
    }

    /**
     * A SNAPI decode report carries the packet count in byte 0, a zero-based packet index in byte
     * 1, the payload length in byte 2 and the code type in byte 3, with the payload from byte 5.
     * For a barcode split in two, the first report gives index 0, so packetNum 1 differs from 2
     * and the payload is only buffered; the second gives index 1, so packetNum 2 matches and the
     * joined data is delivered.
     */
    private void processDecodeData(byte[] response) {
        Log.d(TAG,"processDecodeData started");
        byte packetNum = 0;
        try {
            Log.d(TAG,"processDecodeData decode data enqueue into buffer");
            // If the write fails the fragment is only logged, and the packet-count check below
            // still runs.
            dataArray.write(SnapiDecodeData.getDecodeData(response));
        }catch (IOException e){
            Log.d(TAG,"processDecodeData Exception occurred. "+e.getMessage());
            e.printStackTrace();
        }
        byte numOfPacket = SnapiDecodeData.getNumOfPackets(response);
        // Adding one turns the zero-based index into the number of packets received so far.
        packetNum = (byte) (SnapiDecodeData.getPacketNumber(response)+1);
        Log.d(TAG,"processDecodeData packets "+packetNum+" received out of "+numOfPacket);
        if (packetNum == numOfPacket){
            byte[] activeScanData = dataArray.toByteArray();
            // The code type is only logged; the listener receives the data, an empty string and
            // the serial number.
            short type = SnapiDecodeData.getCodeType(response);
            Log.d(TAG,"processDecodeData Barcode Data = " + new String(activeScanData)+" Type = "+type);
            if (scannerListener != null) {
                scannerListener.getData(activeScanData, "", scannerHWSerialNumber);
            }
            dataArray.reset();
        }
    }

    /**
     * Keeps one request queued on each bulk IN endpoint of the shared connection and lets
     * requestWait report whichever finishes first. Every buffer is sized to exactly what is
     * expected next: 32 bytes for a header, then at most 1024 per data read. A completion whose
     * buffer position is zero is treated as empty and the same buffer is queued again.
     */
    private void bulkReader() {
        UsbRequest request = null;
        ByteArrayOutputStream videoStream = new ByteArrayOutputStream();
        try {
            if (connection != null) {
                if (usbInterface != null) {
                    // Both streams begin by reading a fixed 32-byte header.
                    ByteBuffer buffer = ByteBuffer.allocate(SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE);

                    ByteBuffer bufferVideo = ByteBuffer.allocate(SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE);

                    // Zeroing the counters keeps a partial count from an earlier run out of the
                    // new one.
                    imagePacketCurrentLen = 0;
                    videoPacketCurrentLen = 0;

                    // Both endpoints must be present and queueable, so with no video IN endpoint
                    // the loop never runs and the finally block closes the connection.
                    if (initializeImageRequest(buffer) && initializeVideoRequest(bufferVideo)) {
                        while (isRunning) {
                            // Blocks until any request queued on this connection completes,
                            // whichever endpoint it belongs to.
                            request = connection.requestWait();

                            Log.d(TAG, "bulkReader: Waiting completed");

                            // A null completion ends the loop, and the finally block releases the
                            // connection.
                            if (request == null) {
                                Log.d(TAG, "bulkReader: Waiting completed returned null. Exiting");
                                break;
                            }
                            // Endpoints are matched by reference against those stored during
                            // enumeration.
                            if (request.getEndpoint() == mEndpointBulkInImage) {
                                Log.d(TAG, "bulkReader: data received from image end point");
                                if (buffer.position() > 0) {
                                    Log.d(TAG, "bulkReader: image data available in buffer");
                                    if (imagePacketStart) {
                                        Log.d(TAG, "bulkReader: image header packet received");
                                        // The returned length is not used here; the header sets
                                        // imagePacketTotalLen and clears imagePacketStart, and the
                                        // first data read that follows is always 1024 bytes
                                        // whatever the total.
                                        processImageHeader(buffer.array());
                                        // Prepare buffer for the data packet
                                        buffer = ByteBuffer.allocate(SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE);
                                        // Initiate the next read
                                        if (!initializeImageRequest(buffer)) break;
                                    } else {
                                        // The whole buffer array is counted as received, and the
                                        // result is the bytes accumulated so far, or zero once a
                                        // full image has been delivered.
                                        int remainingBytesOfImage = processImageData(buffer.array());
                                        if (remainingBytesOfImage == 0) {
                                            Log.d(TAG, "bulkReader: complete image received. Prepare for header.");
                                            // The complete image has been received
                                            //  Prepare to receive next image header
                                            buffer = ByteBuffer.allocate(SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE);
                                        } else {
                                            // Turns the accumulated count into bytes still owed.
                                            // With a total of 2500, two 1024-byte reads leave 452,
                                            // so the next buffer is 452 bytes; after it the count
                                            // reaches 2500, the image is delivered and a 32-byte
                                            // header buffer follows.
                                            remainingBytesOfImage = imagePacketTotalLen - remainingBytesOfImage;
                                            Log.d(TAG, "bulkReader: " + remainingBytesOfImage + " bytes are remaining in current image");
                                            if (remainingBytesOfImage < SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE) {
                                                buffer = ByteBuffer.allocate(remainingBytesOfImage);
                                            } else {
                                                buffer = ByteBuffer.allocate(SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE);
                                            }
                                        }
                                        // Initiate the next read
                                        if (!initializeImageRequest(buffer)) break;
                                    }
                                } else {
                                    // Requeues the same buffer so the image stream keeps one
                                    // request outstanding.
                                    Log.d(TAG, "bulkReader: No data available in image buffer");
                                    // Initiate the next read
                                    if (!initializeImageRequest(buffer)) break;
                                }
                            } else if (request.getEndpoint() == mEndpointBulkInVideo) {
                                Log.d(TAG, "bulkReader: data received from video end point");
                                if (bufferVideo.position() > 0) {
                                    Log.d(TAG, "bulkReader: video data available in buffer");
                                    if (videoPacketStart) {
                                        Log.d(TAG, "bulkReader: video header packet received");
                                        // Returns zero when the header is rejected, in which case
                                        // videoPacketStart stays true.
                                        int totalLength = processVideoHeader(bufferVideo.array());
                                        if (totalLength > 0) {
                                            Log.d(TAG, "bulkReader: video header is correct. totalLength is " + totalLength);
                                            // The first data read is the smaller of the announced
                                            // total and 1024 bytes.
                                            if (totalLength <= SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE) {
                                                Log.d(TAG, "bulkReader: total size is below INTERMEDIATE_IMAGE_PACKET_SIZE");
                                                bufferVideo = ByteBuffer.allocate(totalLength);
                                            } else {
                                                Log.d(TAG, "bulkReader: total size is greater than INTERMEDIATE_IMAGE_PACKET_SIZE");
                                                bufferVideo = ByteBuffer.allocate(SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE);
                                            }
                                        } else {
                                            // A rejected header is dropped and another 32 bytes
                                            // are read as a header.
                                            Log.d(TAG, "bulkReader: video header is not correct. Read BULK_IMAGE_HEADER_SIZE again");
                                            bufferVideo = ByteBuffer.allocate(SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE);
                                        }
                                        // Initiate the next read
                                        if (!initializeVideoRequest(bufferVideo)) break;
                                    } else {
                                        // Counts and returns as processImageData does, for the
                                        // video frame.
                                        int remainingBytesOfImage = processVideoData(bufferVideo.array());
                                        if (remainingBytesOfImage == 0) {
                                            Log.d(TAG, "bulkReader: complete video frame received. Prepare for header.");
                                            // The complete video frame has been received
                                            //  Prepare to receive next frame header
                                            bufferVideo = ByteBuffer.allocate(SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE);
                                        } else {
                                            // Same arithmetic as the image stream: with a total of
                                            // 1500, one 1024-byte read leaves 476 for the next
                                            // buffer.
                                            remainingBytesOfImage = videoPacketTotalLen - remainingBytesOfImage;
                                            Log.d(TAG, "bulkReader: " + remainingBytesOfImage + " bytes are remaining in current video frame");
                                            if (remainingBytesOfImage < SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE) {
                                                bufferVideo = ByteBuffer.allocate(remainingBytesOfImage);
                                            } else {
                                                bufferVideo = ByteBuffer.allocate(SnapiImageDecodeData.INTERMEDIATE_IMAGE_PACKET_SIZE);
                                            }
                                        }
                                        // Initiate the next read
                                        if (!initializeVideoRequest(bufferVideo)) break;
                                    }
                                } else {
                                    Log.d(TAG, "bulkReader: No data available in video buffer");
                                    // Initiate the next read
                                    if (!initializeVideoRequest(bufferVideo)) break;
                                }
                            }
                        }
                    }
                } else {
                    Log.w(TAG,"Open usbInterface failed");
                }
            } else {
                Log.w(TAG,"Open usbDeviceConnection failed");
            }
        } finally {
            // Runs on every exit path, including a failed queue or a null completion; clearing
            // connection makes the next start open a new one.
            isRunning = false;
            // Closes the last request returned by requestWait.
            if (request != null) request.close();
            if (connection != null) connection.close();
            videoStream.reset();
            connection = null;
        }
    }

    /**
     * A fresh UsbRequest is built for every read and the previous one closed first. It returns
     * false when the connection or video endpoint is missing, when initialize fails or when queue
     * fails, and bulkReader then leaves its loop. Queuing with the buffer capacity makes the
     * transfer length the size bulkReader chose.
     */
    private boolean initializeVideoRequest(ByteBuffer bufferVideo) {
        Log.d(TAG, "initializeVideoRequest: started. bufferImage capacity = " + bufferVideo.capacity());
        if (videoRequest != null) videoRequest.close();
        videoRequest = new UsbRequest();
        if (connection == null || mEndpointBulkInVideo == null) {
            Log.d(TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
            return false;
        } else if (!videoRequest.initialize(connection, mEndpointBulkInVideo)) {
            Log.d(TAG, "bulkReader: returning. Cannot initialize UsbRequest");
            return false;
        } else if (!videoRequest.queue(bufferVideo, bufferVideo.capacity())) {
            Log.d(TAG, "bulkReader: returning. Cannot queue UsbRequest");
            return false;
        }
        Log.d(TAG, "initializeImageRequest: returning.");
        return true;
    }

    /**
     * Same sequence as initializeVideoRequest for the image endpoint and imageRequest.
     */
    private boolean initializeImageRequest(ByteBuffer bufferImage) {
        Log.d(TAG, "initializeImageRequest: started. bufferImage capacity = " + bufferImage.capacity());
        if (imageRequest != null) imageRequest.close();
        imageRequest = new UsbRequest();
        if (connection == null || mEndpointBulkInImage == null) {
            Log.d(TAG, "initializeImageRequest: returning. Connection or endpoint not available.");
            return false;
        } else if (!imageRequest.initialize(connection, mEndpointBulkInImage)) {
            Log.d(TAG, "initializeImageRequest: returning. Cannot initialize UsbRequest");
            return false;
        } else if (!imageRequest.queue(bufferImage, bufferImage.capacity())) {
            Log.d(TAG, "initializeImageRequest: returning. Cannot queue UsbRequest");
            return false;
        }
        Log.d(TAG, "initializeImageRequest: returning.");
        return true;
    }

    /**
     * Accepts only a 32-byte header whose little-endian total in bytes 0 to 3 is not negative and
     * whose type byte at offset 8 is the JPEG code. Any other header yields zero and leaves
     * videoPacketStart true, so the stream keeps looking for a header.
     */
    private int processVideoHeader(byte[] header) {
        videoPacketTotalLen = 0;
        if (header.length == SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE) {
            videoPacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLenth(header);
            Log.d(TAG, "processVideoHeader: Video data total length = " + videoPacketTotalLen);
            // The masked type byte is stored in the shared imageType field.
            imageType = header[SnapiImageDecodeData.HEADER_BYTE_POSITION_FOR_IMAGE_TYPEID] & 0xFF;
            if (videoPacketTotalLen < 0 || imageType != SnapiImageDecodeData.IMAGE_TYPE_JPEG) { // only JPEG frames are accepted
                // Invalid header
                Log.d(TAG, "processVideoHeader: This is not a valid header packet");
                videoPacketTotalLen = 0;
            } else {
                videoPacketStart = false;
            }
        }
        return videoPacketTotalLen;
    }

    /**
     * Appends the whole array and adds its length; once the count reaches the announced total the
     * frame is delivered, the buffer reset and the stream switched back to header mode. The
     * returned count is zero after a delivery.
     */
    private int processVideoData(byte[] data) {
        try {
            videoData.write(data);
            videoPacketCurrentLen = videoPacketCurrentLen + data.length;
            Log.d(TAG, "processBulkData: multiPacket data current length = " + videoPacketCurrentLen);
            if (videoPacketCurrentLen >= videoPacketTotalLen) {
                // Complete video frame is received. send the complete frame data
                if (scannerListener != null) {
                    scannerListener.getData(videoData.toByteArray(), "", scannerHWSerialNumber);
                }
                videoData.reset();
                videoPacketStart = true;
                videoPacketCurrentLen = 0;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return videoPacketCurrentLen;
    }

    /**
     * Unlike the video header there is no type or sign check, so any 32-byte header starts the
     * data phase. A header beginning C4 09 00 00 announces 0x000009C4, which is 2500 bytes.
     */
    private int processImageHeader(byte[] header) {
        imagePacketTotalLen = 0;
        if (header.length == SnapiImageDecodeData.BULK_IMAGE_HEADER_SIZE) {
            imagePacketTotalLen = SnapiImageDecodeData.getPacketDataTotalLenth(header);
            Log.d(TAG, "processBulkHeader: Image data total length = " + imagePacketTotalLen);
            imageType = header[SnapiImageDecodeData.HEADER_BYTE_POSITION_FOR_IMAGE_TYPEID] & 0xFF;
            Log.d(TAG, "processBulkHeader: Image type value = " + imageType);
            imagePacketStart = false;
        }
        return imagePacketTotalLen;
    }

    /**
     * Accumulates like processVideoData, but a finished image is routed by the type byte from the
     * last header: JPEG and both BMP codes go to the listener unchanged, document capture is
     * unwrapped, and other types are logged and dropped. State is reset in every case, so an
     * unknown type never stalls the stream.
     */
    private int processImageData(byte[] data) {
        try {
            imageData.write(data);
            imagePacketCurrentLen = imagePacketCurrentLen + data.length;
            Log.d(TAG, "processBulkData: image data current length = " + imagePacketCurrentLen);
            if (imagePacketCurrentLen >= imagePacketTotalLen) {
                // Complete packet of image is received. send the complete image data
                byte[] image = imageData.toByteArray();
                switch (imageType) {
                    case SnapiImageDecodeData.IMAGE_TYPE_JPEG:
                    case SnapiImageDecodeData.IMAGE_TYPE_BMP1:
                    case SnapiImageDecodeData.IMAGE_TYPE_BMP2: {
                        imageEvent(image);
                    }
                    break;
                    case SnapiImageDecodeData.IMAGE_TYPE_ISO15434_DOC_CAP://ISO DocCap
                        processISO15434DocCap(image);
                        break;
                    default: {
                        Log.d(TAG, " processBulkData:  Invalid image type received = " + imageType);
                    }
                }
                imageData.reset();
                imagePacketStart = true;
                imagePacketCurrentLen = 0;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return imagePacketCurrentLen;
    }

    /**
     * Forwards a finished payload to the listener with an empty string and the scanner serial
     * number.
     */
    public void imageEvent(byte[] bytes) {
        if (scannerListener != null) {
            scannerListener.getData(bytes, "", scannerHWSerialNumber);
        }
    }

    /**
     * First checks the outer frame: a big-endian length in bytes 0 to 3 counting the bytes after
     * it, message type 0 in byte 4, a fixed 32-bit marker in bytes 5 to 8 and trailer byte 0x04 at
     * the end. For a 100-byte buffer the length field must read 96. Any failed check logs and
     * drops the image, after which envelopes are walked from offset 9.
     */
    private void processISO15434DocCap(byte[] bytes) {
        int len;
        final int ISO15434_MSG_HEADER = 0x5b293e1e;
        try {
            // The top byte needs no mask because shifting it left by 24 discards its
            // sign-extension bits.
            len = bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
            if ((len + 4) != bytes.length) {
                throw new Exception("bytes received doesn't match packet length (" + (len + 4) + " vs " + bytes.length + ")");
            }
            if (bytes[4] != 0x00) {
                throw new Exception("invalid MSG type. Got " + bytes[4] + " expected 0");
            }
            if (((bytes[5] & 0xFF) << 24 | (bytes[6] & 0xFF) << 16 | (bytes[7] & 0xFF) << 8 | (bytes[8] & 0xFF)) != ISO15434_MSG_HEADER) {
                throw new Exception("invalid MSG header");
            }
            if (bytes[bytes.length - 1] != 0x04) {
                throw new Exception("invalid MSG trailer. Got " + bytes[bytes.length - 1] + " expected 4");
            }
        } catch (Exception e) {
            Log.w(TAG, "Bad ISO15434 envelope: " + e.getMessage());
            return;
        }

        try {
            ISO15434formatEnvelope envelope;
            envelope = new ISO15434formatEnvelope(bytes, 9);
            while (envelope.getNext()) {
                Log.d(TAG, "Envelop file type : " + envelope.getFileType());
                if (envelope.getFileType().toString().equals("BarCode")) {
                    byte[] data = new byte[envelope.getDataLength() - 1];
                    System.arraycopy(bytes, envelope.getDataIndex() + 1, data, 0, envelope.getDataLength() - 1);
                } else {
                    // Skips one of two fixed three-byte prefixes when the data starts with it.
                    int idx = envelope.getDataIndex();
                    int skipHeaderBytes = 0;
                    if ((bytes[idx] == 0x5D && bytes[idx + 1] == 0x5A && bytes[idx + 2] == 0x33) ||
                            (bytes[idx] == 0x50 && bytes[idx + 1] == 0x30 && bytes[idx + 2] == 0x58)) {
                        skipHeaderBytes = 3;
                    }
                    idx += skipHeaderBytes;
                    // The inner header holds a type byte at idx+1, which must be 0, and a
                    // big-endian length at idx+2 to idx+5, with the bitmap starting at idx+6.
                    int length = bytes[idx + 2] << 24 | (bytes[idx + 3] & 0xFF) << 16 | (bytes[idx + 4] & 0xFF) << 8 | (bytes[idx + 5] & 0xFF);
                    if (bytes[idx + 1] != 0) {
                        throw new Exception("expected sigcap type of 0. Got " + bytes[idx + 1]);
                    }
                    // The bitmap length plus its six header bytes must equal the envelope data
                    // length minus any skipped prefix; with envelope length 1009 and a 3-byte
                    // prefix the inner length must be 1000.
                    if ((length + 6) != (envelope.getDataLength() - skipHeaderBytes)) {
                        throw new Exception("length mismatch between bitmap and ISO msg:" + (length + 6) + " vs " + envelope.getDataLength());
                    }
                    // An exception in any envelope stops the walk, so later envelopes in the same
                    // message are not read.
                    SendCaptureImage(bytes, idx);
                }
            }
            return;
        } catch (Exception e) {
            Log.w(TAG, "Bad ISO15434 message: " + e.getMessage());
            return;
        }
    }

    /**
     * Looks up the HID and vendor-specific interfaces by USB class, records their endpoints and
     * claims each with force set, which lets Android detach a kernel driver if needed. Both claims
     * share one connection, opened here only when start did not already open it. The serial number
     * is taken from the connection after each successful claim.
     */
    private boolean enumerateEndPointsAndStartReading() {

        boolean result = false;
        boolean resultBulk = false;
        usbInterface = getUsbInterface(SnapiImageDecodeData.USB_CLASS_VENDOR_SPEC);
        if (usbInterface == null) {
            Log.d(TAG, "enumerateEndPointsAndStartReading() Unable to open usbInterface for " + hwDevice.getDeviceName());
        }

        mIntfHid = getUsbInterface(SnapiImageDecodeData.USB_CLASS_HID);
        if (mIntfHid != null) {
            mEndpointHidIn = null;

            Log.d(TAG, "enumerateEndPointsAndStartReading() USB_CLASS_HID interface has " + mIntfHid.getEndpointCount() + " endpoints");
            // The loop does not stop at a match, so with several IN endpoints the last one is
            // kept.
            for (int i = 0; i < mIntfHid.getEndpointCount(); i++) {
                if (mIntfHid.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is USB_DIR_IN");
                    mEndpointHidIn = mIntfHid.getEndpoint(i);
                } else {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " + mIntfHid.getEndpoint(i).getDirection());
                }
            }

            Log.d(TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " + hwDevice.getDeviceName());

            if (connection == null) connection = usbManager.openDevice(hwDevice);

            if (connection != null) {
                Log.d(TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " + hwDevice.getDeviceName() + " opened. Claim HID interface");
                if (connection.claimInterface(mIntfHid, true)) {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() HID interface of " + hwDevice.getDeviceName() + " claimed");
                    scannerHWSerialNumber = connection.getSerial();
                    Log.d(TAG, "enumerateEndPointsAndStartReading() GUID of this device is ");

                    result = true;
                } else {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() Unable to open claim HID interface for " + hwDevice.getDeviceName());
                    result = false;
                }
            } else {
                Log.d(TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " + hwDevice.getDeviceName());
                result = false;
            }
        }
        if (usbInterface != null) {
            mEndpointBulkInImage = null;
            mEndpointBulkInVideo = null;

            Log.d(TAG, "enumerateEndPointsAndStartReading() USB_CLASS_VENDOR_SPEC interface has " + usbInterface.getEndpointCount() + " endpoints");
            // Endpoints are assigned by position, not by any descriptor value: the IN endpoint at
            // index 0 becomes the image endpoint and later IN endpoints the video endpoint.
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                    if(i == 0) {
                        Log.d(TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " image");
                        mEndpointBulkInImage = usbInterface.getEndpoint(i);
                    }else {
                        Log.d(TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " video");
                        mEndpointBulkInVideo = usbInterface.getEndpoint(i);
                    }
                } else if (usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    mEndpointBulkOut = usbInterface.getEndpoint(i);
                    Log.d(TAG, "enumerateEndPointsAndStartReading() Endpoint " + i + " direction is " + usbInterface.getEndpoint(i).getDirection());
                }
            }

            Log.d(TAG, "enumerateEndPointsAndStartReading() open IN UsbDeviceConnection for " + hwDevice.getDeviceName());

            if (connection == null) connection = usbManager.openDevice(hwDevice);

            if (connection != null) {
                Log.d(TAG, "enumerateEndPointsAndStartReading() UsbDeviceConnection for " + hwDevice.getDeviceName() + " opened. Claim HID interface");
                if (connection.claimInterface(usbInterface, true)) {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() HID interface of " + hwDevice.getDeviceName() + " claimed");
                    scannerHWSerialNumber = connection.getSerial();

                    Log.d(TAG, "enumerateEndPointsAndStartReading() GUID of this device is " + hwDevice);

                    resultBulk = true;
                } else {
                    Log.d(TAG, "enumerateEndPointsAndStartReading() Unable to open claim Bulk interface for " + hwDevice.getDeviceName());
                    resultBulk = false;
                }
            } else {
                Log.d(TAG, "enumerateEndPointsAndStartReading() Unable to open UsbDeviceConnection for " + hwDevice.getDeviceName());
                resultBulk = false;
            }
        }
        // a claimed bulk interface is enough, otherwise the HID result decides
        return resultBulk || result;

    }

    /**
     * Reads the same six-byte inner header at off and forwards the length bytes that follow it.
     * The bounds check makes sure the whole payload lies inside the array; otherwise nothing is
     * sent.
     */
    private void SendCaptureImage(byte img[], int off) {
        int length = img[off + 2] << 24 | (img[off + 3] & 0xFF) << 16 | (img[off + 4] & 0xFF) << 8 | (img[off + 5] & 0xFF);
        if ((off + length + 6) <= img.length) {
            byte[] packet = new byte[length];
            packet = Arrays.copyOfRange(img, (off + 6), (off + 6 + length));
            imageEvent(packet);
        }
    }

    @Override
    public boolean setDecodeType(String type) {
        // Decode type changes are not supported over this connection and always report failure.
        return false;
    }

    @Override
    public boolean setScanTimeout(long timeout) {
        // Always reports failure; the timeout is ignored.
        return false;
    }

    @Override
    public boolean setScanGrep(long grep) {
        // Always reports failure; the value is ignored.
        return false;
    }


    /*
     * This class parses a bar code data encoded in ISO15434 3:09 data format
     * envelope.
     */
    private static class ISO15434formatEnvelope {
        /**
         * Absolute cursor into data, moved past each envelope that getNext consumes.
         */
        private int index;
        private byte[] data;
        private String fileType;
        private int dataLength;
        private int dataIndex;

        /**
         * The caller passes 9, the offset just after the outer length, type and marker bytes.
         */
        public ISO15434formatEnvelope(byte[] aData, int aIndex) {
            data = aData;
            index = aIndex;
        }

        public String getFileType() {
            return fileType;
        }

        public int getDataLength() {
            return dataLength;
        }

        public int getDataIndex() {
            return dataIndex;
        }

        /**
         * Reads a two-digit ASCII format code at the cursor. Formats 01 and 03 to 08 are skipped
         * up to their next 0x1e byte, 09 is parsed, and a 0x04 at the cursor or any parse error
         * ends the walk with false. A 09 envelope is read as format, GS, file type, GS, one
         * skipped field, GS, decimal length, GS, data, 0x1e; for example, 09 GS BarCode GS x GS 5
         * GS ABCDE followed by 0x1e gives file type BarCode, length 5 and a data index at A.
         */
        public Boolean getNext() {
            Boolean result = false;

            do {
                // This check sits outside the try, so running off the array end throws to the
                // caller, whose catch logs it.
                if (data[index] == 0x04)
                    break;

                try {
                    // Non-digit text throws NumberFormatException, which is caught and ends the
                    // walk; code 02 reaches the default case and does the same.
                    int envelope = Integer.parseInt(new String(Arrays.copyOfRange(data, index, index + 2), "UTF-8"));
                    switch (envelope) {
                        case 9:
                            result = true;
                            break;
                        // These case labels are Java octal literals equal to 1 to 7; 8 is written
                        // plainly because 08 is not a valid octal literal.
                        case 01: // unsupported envelopes
                        case 03:
                        case 04:
                        case 05:
                        case 06:
                        case 07:
                        case 8:
                            // look for the Rs - 1e and skip past it.
                            index = indexOf(Arrays.copyOfRange(data, index, data.length), (byte) 0x1e, index);
                            if (index < 0) {
                                throw new Exception("no Rs found while skipping unsupported envelope " + envelope);
                            }
                            index++;
                            break;
                        default:
                            throw new Exception("unexpected envelope: " + envelope);
                    }
                } catch (Exception e) {
                    // an envelope that cannot be parsed ends the message
                    Log.w(TAG, "error parsing envelope: " + e.getMessage());
                    return false;
                }
            } while (result == false);

            if (result == true) {
                byte[] b;
                int idx = index + 2;
                try {
                    if (data[idx] != 0x1D) // This is ascii GS
                    { // Segment seperator
                        throw new Exception("expecting Gs after indicator, got " + data[idx]);
                    }

                    idx++;
                    // position of the GS that ends the file type
                    int gs = indexOf(Arrays.copyOfRange(data, idx, data.length - 1), (byte) 0x1D, idx);
                    fileType = new String(Arrays.copyOfRange(data, idx, gs), "UTF-8");

                    idx = gs + 1;
                    b = Arrays.copyOfRange(data, idx, data.length - 1);
                    idx = indexOf(b, (byte) 0x1D, idx) + 1; // position after the next GS
                    b = Arrays.copyOfRange(data, idx, data.length - 1);
                    gs = indexOf(b, (byte) 0x1D, idx);
                    b = Arrays.copyOfRange(data, idx, gs);
                    dataLength = Integer.parseInt(new String(b, "UTF-8"));

                    // dataIndex is the first data byte, and the byte right after the data must be
                    // 0x1e.
                    dataIndex = gs + 1;

                    if (data[dataIndex + dataLength] != 0x1e) {
                        throw new Exception("missing Rs after data, got " + data[dataIndex + dataLength]);
                    }
                    index = dataIndex + dataLength + 1;
                } catch (Exception e) {
                    Log.w(TAG, "error parsing 09 envelope: " + e.getMessage());
                    return false;
                }
            }

            return result;
        }

        /**
         * Returns the first match plus aOffset, so callers that pass a slice starting at aOffset
         * get a position in the full array; -1 means no match and is returned without the offset.
         */
        public int indexOf(byte[] aByteArray, byte aByte, int aOffset) {
            for (int j = 0; j < aByteArray.length; j++) {
                if (aByteArray[j] == aByte) {
                    return j + aOffset;
                }
            }
            return -1;
        }
    }

    private static class SnapiImageDecodeData {
        /**
         * Upper bound for one data read on either stream; smaller reads are used only to fetch the
         * final bytes owed.
         */
        public static final int INTERMEDIATE_IMAGE_PACKET_SIZE = 1024;
        public static final int BULK_IMAGE_HEADER_SIZE = 32; // Fixed header length value
        /**
         * Offset of the type byte inside the 32-byte header.
         */
        public static final int HEADER_BYTE_POSITION_FOR_IMAGE_TYPEID = 0x8;

        public static final int IMAGE_TYPE_JPEG = 0x31;     // "1"
        public static final int IMAGE_TYPE_BMP1 = 0x33;     //"3"
        public static final int IMAGE_TYPE_BMP2 = 0x34;     //"4"
        /**
         * Type code that routes an image to ISO15434 envelope parsing.
         */
        public static final int IMAGE_TYPE_ISO15434_DOC_CAP = 0xB5;

        /**
         * Standard USB interface class codes: 0xFF is vendor-specific and 0x03 is HID.
         */
        public static final int USB_CLASS_VENDOR_SPEC = 0xFF;
        public static final int USB_CLASS_HID = 0x03;

        /**
         * Assembles a little-endian 32-bit value from bytes 0 to 3, with byte 0 least significant;
         * masking prevents sign extension. For example 00 04 00 00 gives 1024, and a top byte of
         * 0x80 or more yields a negative total, which processVideoHeader rejects.
         */
        static int getPacketDataTotalLenth(byte[] buf) {
            char byte3 = (char) (buf[3] & 0xFF);
            char byte2 = (char) (buf[2] & 0xFF);
            char byte1 = (char) (buf[1] & 0xFF);
            char byte0 = (char) (buf[0] & 0xFF);
            return ((byte3 << 24) | (byte2 << 16) | (byte1 << 8) | (byte0));
        }
    }

    private static class SnapiDecodeData{
        static byte getNumOfPackets(byte[] buf){
            // Total number of packets in the report.
            return buf[0];
        }
        /**
         * Zero-based index of this packet within the report.
         */
        static byte getPacketNumber(byte[] buf){
            return buf[1];
        }
        /**
         * Payload length, read as a signed byte.
         */
        static byte getLength(byte[] buf){
            return buf[2];
        }
        /**
         * Masking keeps the code type in the range 0 to 255.
         */
        static short getCodeType(byte[] buf){ return  (short) (buf[3] & 0xFF);}
        /**
         * The payload starts at byte 5, so byte 4 is never read; copyOfRange pads with zeros if
         * the buffer is shorter than the stated length.
         */
        static byte[] getDecodeData(byte[] buf){
            int length = getLength(buf);
            return Arrays.copyOfRange(buf, 5, length+5);
        }
    }
}
