/*
 * Turns incoming byte chunks into readings and pushes them into the shared AppConfig. parseBytes
 * runs a byte-at-a-time automaton held in frameParser: it waits for 55 AA, takes the next byte as
 * the length, collects until length + 6 bytes, unscrambles with Frame.scramble and scrambleKey,
 * verifies the checksum and then branches on the command. Because the automaton lives in the
 * shared instance, a frame may span several calls. getInstance creates that instance lazily, and
 * reset replaces the key and drops the instance. Values that build up across frames (key, serial
 * text, split live data) are held in static fields.
 */
package valsaro.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;

import com.garvitro.monoeye.MetricSlot;

import app.licence.LicenceApi;
import app.config.AppConfig;
import app.base64url.FrameReceiver;

public final class ValsaroDecoder extends FrameReceiver {
    /**
     * Replaced by the first 16 payload bytes of a key frame; reset installs a fresh 16-byte array.
     */
    public static byte[] scrambleKey = new byte[16];
    /**
     * Set to 1 after a serial frame and to 2 after a firmware frame; reset sets it back to 0.
     */
    public static int lastFrameKind = 0;
    public static int pendingFrames = 0;

    public ValsaroDecoder() {
    }

    public static ValsaroDecoder instance;

    /**
     * Reuses the existing instance so that a partly received frame survives between parseBytes
     * calls; a new instance starts in the unknown state with an empty buffer.
     */
    public static ValsaroDecoder getInstance(){
        if (instance != null)
        {
            return instance;
        }
        // When the first frame can't fit buffers, we need remember part of data
        // We need fill fisrt 6 bytes to known length and next fill rest
        ValsaroDecoder decoder = new ValsaroDecoder();

        MetricSlot parser = new MetricSlot();
        parser.payload = new ByteArrayOutputStream();
        // index holds the previous byte; 0 means no 0x55 has been seen yet.
        parser.index = 0;
        parser.count = 0;
        parser.metric = FrameState.unknown;
        decoder.frameParser = parser;
        instance  = decoder;
        return instance;
    }

    /**
     * Returns true only when this chunk completed at least one reading; bytes of an unfinished
     * frame stay buffered for the next call.
     */
    @Override
    public final boolean parseBytes(byte[] value) {
        ArrayList<ScooterReading> res = new ArrayList<ScooterReading>();

        for (byte oneByte:value){
            switch ((FrameState) frameParser.metric){
                case started:
                    ((ByteArrayOutputStream) frameParser.payload).write(oneByte);
                    // Byte after the start marker holds the payload length
                    frameParser.count = oneByte & 0xff;
                    // Next bytes to collect
                    frameParser.metric = FrameState.collecting;


                    break;
                case collecting:
                    ((ByteArrayOutputStream) frameParser.payload).write(oneByte);

                    // Complete at length + 6 bytes. For live data, length - 2 == 32, so 34 + 6 =
                    // 40 bytes: 2 start, 4 header, 32 payload and 2 checksum.
                    if (((ByteArrayOutputStream) frameParser.payload).size() == (frameParser.count + 6))
                    {
                        // After done, the next byte goes to the default branch, which looks for
                        // the next start marker.
                        frameParser.metric = FrameState.done;
                        pendingFrames = 0;

                        // Выделяем фрейм
                        Frame frame = null;
                        byte[] rawFrame = ((ByteArrayOutputStream) frameParser.payload).toByteArray();

                        // Пропускаем стартовые байты
                        rawFrame = Frame.scramble(Arrays.copyOfRange(rawFrame, 2, rawFrame.length));

                        // Выделяем контрольную сумму
                        int check = (rawFrame[rawFrame.length - 1] << 8) |
                        (rawFrame[rawFrame.length - 2] & 0xff);
                        // The shifted high byte is sign-extended, so the mask is needed: tail
                        // bytes C9 FE give 0xFEC9.
                        check = check & 0xffff;

                        // Убираем две последнии хвостовых байта - они не нужны для подсчета суммы
                        byte[] rawSum = Arrays.copyOfRange(rawFrame, 0, (rawFrame.length - 2));

                        // Суммируем все байты из входной строки
                        int byteSum = 0x00;
                        for (var elem : rawSum)
                        {
                            byteSum += elem & 0xFF;
                        }
                        // The same one's-complement sum as Frame.encode, computed in int and
                        // masked afterwards, which gives the same low 16 bits.
                        byteSum ^= 0xFFFF;

                        int checkMy = byteSum & 0xffff;

                        // A mismatch leaves frame null, so the frame is dropped with no reading,
                        // while the automaton still moves on.
                        if (check == checkMy)
                        {
                            frame = new Frame();
                            // Shorter frames keep the default zero fields and a null payload.
                            if (rawFrame.length >= 7)
                            {
                                frame.length = rawFrame[0] & 0xff;
                                frame.source = rawFrame[1] & 0xff;
                                frame.target = rawFrame[2] & 0xff;
                                frame.command = rawFrame[3] & 0xff;
                                // Payload starts right after the command byte; unlike
                                // OutgoingFrame, there is no parameter byte.
                                frame.payload = Arrays.copyOfRange(rawFrame, 4, rawFrame.length - 2);
                                frame.checksum = check;
                            }
                        }


                        if (frame != null)
                        {
                            // The key frame is recognised by its target byte equalling
                            // CommandType.GetKey's value.
                            if (frame.target == CommandType.GetKey.getValue())
                            {
                                // The key generator's answer: the frames after it are scrambled
                                // with this key.
                                if (hasPayload(frame, 16))
                                {
                                    scrambleKey = Arrays.copyOf(frame.payload, 16);
                                }
                            }
                            else if (frame.command == ResponseCode.SerialNumber.getValue())
                            {
                                if (hasPayload(frame, 0))
                                {
                                    // The first serial frame restarts the accumulated text.
                                    // SerialNumber2 and SerialNumber3 frames append to it through
                                    // toSerialInfo, and only SerialNumber3 emits the joined
                                    // result.
                                    String serial = Frame.serialText = new String(frame.payload);
                                    SerialNumberInfo infos = new SerialNumberInfo(serial);
                                    lastFrameKind = 1;
                                    // Emitted at once only when the length byte indicates a
                                    // 14-byte payload, that is, when one frame carries the whole
                                    // serial.
                                    if (frame.length - 2 == 14)
                                    {
                                        res.add(infos);
                                    }
                                }
                            }
                            else if (frame.command == ResponseCode.SerialNumber2.getValue())
                            {
                                if (hasPayload(frame, 0))
                                {
                                    // Appends to Frame.serialText without emitting a reading.
                                    frame.toSerialInfo();
                                }
                            }
                            else if (frame.command == ResponseCode.SerialNumber3.getValue())
                            {
                                if (hasPayload(frame, 0))
                                {
                                    res.add(frame.toSerialInfo());
                                }
                            }
                            else if (frame.command == ResponseCode.Firmware.getValue()) // Прошивка
                            {
                                // Two bytes, little-endian: 0x0146 reads "1.4.6".
                                VersionInfo infos = new VersionInfo(!hasPayload(frame, 2) ? "" : String.format("%X.%X.%X",
                                        frame.payload[1] & 0xFF, (frame.payload[0] >> 4) & 0xF, frame.payload[0] & 0xF));
                                // Emitted even when the payload is too short, with an empty
                                // version string.
                                lastFrameKind = 2;
                                res.add(infos);
                            }
                            else if (frame.command == ResponseCode.LiveData.getValue()) // Основные данные
                            {
                                // Needs the 32-byte form; the reads below go up to byte 27.
                                if (frame.length - 2 == 32 && hasPayload(frame, 28))
                                {
                                    int currentSpeed = LicenceApi.readUint16LE(8, frame.payload);
                                    // Integer division then absolute value: raw -523 gives 52.
                                    int voltage = Math.abs(LicenceApi.readInt16LE(10, frame.payload) / 10);
                                    int tripSeconds = LicenceApi.readInt32LE(14, frame.payload);
                                    int totalOdometer = LicenceApi.readUint16LE(22, frame.payload);
                                    int currentmA = LicenceApi.readUint16LE(24, frame.payload);
                                    int currentCA = LicenceApi.readInt16LE(26, frame.payload);
                                    // The fifth value is the product of the two current readings.
                                    ScooterReading reading = new ScooterReading(voltage, currentmA, currentSpeed, currentCA, currentCA * currentmA, tripSeconds, totalOdometer);
                                    res.add(reading);
                                }
                            }
                            else if (frame.command == ResponseCode.LiveData2.getValue()) // Основные данные
                            {
                                if (hasPayload(frame, 6))
                                {
                                    // LiveData2 to LiveData4 only store values in Frame's static
                                    // fields. LiveData5 combines them into one reading, using
                                    // whatever was last stored, or 0 before any such frame has
                                    // arrived.
                                    Frame.remainingCapacity = LicenceApi.readUint16LE(2, frame.payload);
                                    // Integer division, so 523 becomes 52.
                                    Frame.batteryVoltage = LicenceApi.readUint16LE(4, frame.payload) / 10;
                                }
                            }
                            else if (frame.command == ResponseCode.LiveData3.getValue()) // Основные данные
                            {
                                if (hasPayload(frame, 6))
                                {
                                    Frame.tripTime = LicenceApi.readInt32LE(2, frame.payload);
                                }
                            }
                            else if (frame.command == ResponseCode.LiveData4.getValue()) // Основные данные
                            {
                                if (hasPayload(frame, 6))
                                {
                                    Frame.totalMileage = LicenceApi.readUint16LE(4, frame.payload);
                                }
                            }
                            else if (frame.command == ResponseCode.LiveData5.getValue()) // Основные данные
                            {
                                if (hasPayload(frame, 4))
                                {
                                    Frame.currentSpeed = LicenceApi.readUint16LE(0, frame.payload);
                                    int currentAmpers = LicenceApi.readInt16LE(2, frame.payload);
                                    // remainingCapacity takes the second argument, the position
                                    // that LiveData fills with currentmA.
                                    ScooterReading reading = new ScooterReading(Frame.batteryVoltage, Frame.remainingCapacity, Frame.currentSpeed, currentAmpers, currentAmpers * Frame.remainingCapacity, Frame.tripTime, Frame.totalMileage);
                                    res.add(reading);
                                }
                            }
                        }
                    }

                    break;
                default: // Wait for 0x55 0xAA start, this is simple automaton for working with fragmented input
                    // Because index keeps the previous byte across calls, a 55 AA split between
                    // two chunks is still matched. The new buffer starts with 55 AA because the
                    // length + 6 test counts them.
                    if ((oneByte == (byte) 0xAA) && (frameParser.index == 0x55))
                    {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        frameParser.payload = stream;
                        stream.write(0x55);
                        ((ByteArrayOutputStream) frameParser.payload).write(0xAA);
                        frameParser.metric = FrameState.started;
                    }

                    // Recorded in every waiting state, so the next byte can be compared with it.
                    frameParser.index = oneByte;
                    break;
            }

        }

        // Frames that yield no reading (key, first parts of a serial, LiveData2 to LiveData4)
        // update state but return false.
        if (res.size() < 1)
            return false;

        AppConfig cfg = AppConfig.instance;
        // Post messages
        for (var info:res)
        {
            String qt = info.toString();
            if (info instanceof SerialNumberInfo)
            {
                SerialNumberInfo infos = (SerialNumberInfo) info;
                // Overwritten by each serial reading, with a fixed prefix.
                cfg.scooterName = "Valsaro " + infos.serialNumber;
            }
            else if (info instanceof VersionInfo)
            {
                VersionInfo infos = (VersionInfo) info;
                cfg.firmwareVersion = infos.version;
            }
            else
            {
                // Anything that is neither a serial nor a version is handled as live data.
                cfg.setVoltage(info.voltage);
                cfg.setCurrent(info.current);
                cfg.setAmperage(info.amperage);
                cfg.tripSeconds = info.tripSeconds;
                // Scaled by 10 before storing: raw 123 becomes 1230.
                cfg.setOdometer(info.odometer * 10);
                cfg.setSpeed(info.speed);
                // Refresh and notify run once per live reading, after all its values are set.
                cfg.refresh();
                cfg.notifyListeners();
            }
        }

        return true;
    }

    private static boolean hasPayload(Frame frame, int size) {
        return frame.payload != null && frame.payload.length >= size;
    }

    /**
     * Used here only by reset, which cancels the timer on the current instance.
     */
    public Timer timer = null;
    public MetricSlot frameParser;

    /**
     * Replaces the key, zeroes the counters and drops the instance, so the next getInstance starts
     * a new automaton; the serial text and live-data fields in Frame are not cleared.
     */
    public final void reset(){
        lastFrameKind = 0;
        pendingFrames = 0;

        byte[] newArray = new byte[16];

        for (var i = 0; i < 16; i++)
        {
            newArray[i] = 0;
        }

        scrambleKey = newArray;
        // Only the timer cancel and the instance swap happen under the lock; the key and counters
        // are replaced before it.
        synchronized(ValsaroDecoder.class)
        {
            if (instance != null)
            if (instance.timer != null) {
                instance.timer.cancel();
                instance.timer = null;
            }
            instance = null;
        }

    }

}
