/*
 * Stand-in microphone (stubs/microphone): this machine has no capture device, so Java Sound finds
 * no TargetDataLine and the voice recorder cannot start. This provider adds one mixer with one
 * capture line that "hears" a quiet 440 Hz tone in real time, in whatever PCM format is asked
 * for, so the chat's own recorder (JavaSoundRecorderEngine) runs unchanged. It is put on the class
 * path only by the README's start and test commands; it is not part of the program.
 */
package stubs.microphone;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;

public final class StandInMicrophone extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Stand-in microphone", "stubs", "A 440 Hz tone instead of a device", "1") { };
    private static final StandInMixer MIXER = new StandInMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] { INFO }; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (INFO.equals(info)) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer");
    }

    static final class StandInMixer implements Mixer {
        private static final Line.Info LINE = new DataLine.Info(TargetDataLine.class,
            new AudioFormat[] { new AudioFormat(AudioSystem.NOT_SPECIFIED, 16, 1, true, false) },
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
        private boolean open;

        @Override public Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[] { LINE }; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) {
            return info.getLineClass().isAssignableFrom(TargetDataLine.class) ? new Line.Info[] { LINE } : new Line.Info[0];
        }
        @Override public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(TargetDataLine.class); }
        @Override public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("only capture lines");
            return new ToneLine();
        }
        @Override public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line[] getSourceLines() { return new Line[0]; }
        /**
         * Always empty here, whereas a real mixer lists its open target lines; ToneLine instances
         * handed out by getLine are not tracked.
         */
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no sync"); }
        @Override public void unsynchronize(Line[] lines) { }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { open = true; }
        @Override public void close() { open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /** A capture line of 16-bit signed little-endian mono PCM that delivers a tone at the real rate. */
    static final class ToneLine implements TargetDataLine {
        private AudioFormat format = new AudioFormat(44_100f, 16, 1, true, false);
        private volatile boolean open, running;
        private long frames, startedAt;

        /**
         * bufferSize is ignored here, whereas a real line tries to use the requested size.
         * getBufferSize always reports one second of 16-bit mono instead.
         */
        @Override public void open(AudioFormat f, int bufferSize) { open(f); }
        @Override public void open(AudioFormat f) {
            if (f.getSampleSizeInBits() != 16 || f.getChannels() != 1 || f.isBigEndian()) {
                throw new IllegalArgumentException("the stand-in speaks 16-bit mono little-endian PCM only");
            }
            format = f; open = true; frames = 0;
        }
        @Override public void open() { open(format); }
        @Override public int read(byte[] b, int off, int len) {
            if (!open) return 0;
            int n = len - len % 2;
            // Wait until that much audio would have been spoken, so the recording runs in real time.
            long due = startedAt + (long) ((frames + n / 2) * 1000.0 / format.getSampleRate());
            long wait = due - System.currentTimeMillis();
            if (wait > 0) try { Thread.sleep(wait); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return 0; }
            for (int i = 0; i < n; i += 2) {
                short s = (short) (3000 * Math.sin(2 * Math.PI * 440 * (frames++) / format.getSampleRate()));
                b[off + i] = (byte) s;
                b[off + i + 1] = (byte) (s >> 8);
            }
            return n;
        }
        @Override public void drain() { }
        @Override public void flush() { }
        @Override public void start() { startedAt = System.currentTimeMillis() - (long) (frames * 1000.0 / format.getSampleRate()); running = true; }
        @Override public void stop() { running = false; }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running; }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return (int) format.getSampleRate() * 2; }
        /**
         * Always 0 here, whereas a real line reports the captured bytes that can be read without
         * blocking.
         */
        @Override public int available() { return 0; }
        @Override public int getFramePosition() { return (int) frames; }
        @Override public long getLongFramePosition() { return frames; }
        @Override public long getMicrosecondPosition() { return (long) (frames * 1_000_000.0 / format.getSampleRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return StandInMixer.LINE; }
        @Override public void close() { open = false; running = false; }
        @Override public boolean isOpen() { return open; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are dropped here, so they receive none of the OPEN, START, STOP or CLOSE
         * events a real line sends.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }
}
