/*
 * Drives a running Processing sketch from JUnit by posting mouse events to its window, answering
 * its file choosers and reading its fields, pixels and output files. Each test starts a fresh
 * sketch in start and leaves through a click at (100, 230) in close. A class-wide security manager
 * turns System.exit into a recorded status and an exception. The tests keep pace with the sketch
 * through its frame counter: waitFor polls a condition, frames waits for two more frames, and
 * notes reads the written MIDI files back in beats.
 */
import static org.junit.Assert.*;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/** Runs the sketch in its window (Xvfb) with its line input (PulseAudio) and acts as its user. */
public class PipeTest {

  /**
   * Each test gets an empty directory, so files such as base0.mid never carry over from an earlier
   * test.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  /**
   * Volatile because the thread that calls System.exit writes it while waitFor reads it on the
   * test thread; null means no exit has been attempted.
   */
  static volatile Integer exitStatus;
  pipe sketch;

  /** The sketch ends the program with System.exit: the tests take note of it instead. */
  @BeforeClass public static void catchExit() {
    // The empty checkPermission lets every other action through, so only exit is intercepted.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(Permission permission) {}
      public void checkExit(int status) {
        exitStatus = status;
        // Throwing stops the exit, so the JVM stays up for the next test.
        throw new SecurityException("exit " + status);
      }
    });
  }

  @AfterClass public static void allowExit() {
    System.setSecurityManager(null);
  }

  @Before public void start() throws Exception {
    // The field is static, so it must be cleared or close would see the previous test's exit at
    // once.
    exitStatus = null;
    sketch = new pipe();
    PApplet.runSketch(new String[] {"pipe"}, sketch);
    // Past frame 2 the sketch has set itself up and drawn, so its window, sizes and fields can be
    // read.
    waitFor(() -> sketch.frameCount > 2);
  }

  /** Leaves through the salir button, once a recording that is due has started. */
  @After public void close() throws Exception {
    // While rec_status is 2 and no recorder exists yet, leaving is held back; the wait ends as
    // soon as either condition changes.
    waitFor(() -> sketch.rec_status != 2 || sketch.recorder != null);
    press(100, 230);
    waitFor(() -> exitStatus != null);
    // The intercepted exit leaves the window open, so it is disposed here.
    sketch.frame.dispose();
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    // The condition is checked first, then the 30 second deadline, then a 20 ms sleep; an
    // exception from the condition ends the wait at once.
    for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(20))
      assertTrue("timed out", System.currentTimeMillis() < end);
  }

  void post(int id, int x, int y) {
    // Posting to the system queue with the sketch as source makes AWT dispatch the event as a real
    // one, with click count 1, no modifiers and button 1.
    Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
        new MouseEvent(sketch, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  /** A user's click: press, release, click; the sketch handles it in its next frame. */
  void press(int x, int y) {
    // Press, release and click arrive in the order AWT gives a real click.
    post(MouseEvent.MOUSE_PRESSED, x, y);
    post(MouseEvent.MOUSE_RELEASED, x, y);
    post(MouseEvent.MOUSE_CLICKED, x, y);
  }

  void click(int x, int y) throws Exception {
    press(x, y);
    frames();
  }

  /**
   * Two more frames are awaited because the frame already under way may be past its input
   * handling. For example, from frame 10 the wait ends at frame 12.
   */
  void frames() throws Exception {
    int frame = sketch.frameCount;
    waitFor(() -> sketch.frameCount > frame + 1);
  }

  /** Stops drawing once the frame in hand is whole. */
  void stopDrawing() throws Exception {
    sketch.noLoop();
    // noLoop does not interrupt a frame being drawn, so the sleep lets it finish.
    Thread.sleep(100);
  }

  /** A pixel of the last whole frame. */
  int pixel(int x, int y) throws Exception {
    stopDrawing();
    return sketch.get(x, y);
  }

  File file(String name) {
    return new File(folder.getRoot(), name);
  }

  /** Clicks (x, y), which must open a chooser with this title, and answers it with file, or cancels. */
  void choose(int x, int y, String title, File file) throws Exception {
    press(x, y);
    // An array holds the dialog because a lambda cannot assign to a local variable.
    JDialog[] dialog = {null};
    waitFor(() -> {
      for (Window window : Window.getWindows())
        if (window.isShowing() && window instanceof JDialog) dialog[0] = (JDialog) window;
      return dialog[0] != null;
    });
    assertEquals(title, dialog[0].getTitle());
    // Expects the JFileChooser to be the first component of the dialog's content pane.
    JFileChooser chooser = (JFileChooser) dialog[0].getContentPane().getComponent(0);
    // The == comparison holds because callers pass the SOUND constant itself. The sound chooser
    // must be a save dialog and the image chooser an open dialog.
    assertEquals(title == SOUND ? JFileChooser.SAVE_DIALOG : JFileChooser.OPEN_DIALOG, chooser.getDialogType());
    // Swing components are driven on the event dispatch thread. Approving or cancelling closes the
    // dialog and returns control to the sketch.
    EventQueue.invokeAndWait(() -> {
      if (file == null) chooser.cancelSelection();
      else {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    frames();
  }

  File image(String name, int width, int height, int... rgb) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // The rgb array is row-major with scan size width, so it must hold width times height values.
    // The alpha byte is dropped, so 0 is black.
    image.setRGB(0, 0, width, height, rgb, 0, width);
    File file = file(name);
    // Creates directories for names such as a.b/foto.jpeg.
    file.getParentFile().mkdirs();
    ImageIO.write(image, "png", file);
    return file;
  }

  static final String IMAGE = "Seleccione un archivo de imagen...", SOUND = "Seleccione un archivo de sonido...";

  @Test public void startsOnTheStepsScreen() throws Exception {
    assertEquals("Pipe version 1.0", sketch.frame.getTitle());
    assertNotNull(sketch.frame.getIconImage());
    assertEquals(510, sketch.width);
    assertEquals(260, sketch.height);
    assertEquals(1, sketch.guiface);
  }

  @Test public void choosesAnImage() throws Exception {
    File file = image("foto.png", 2, 3, 0xFF0000, 0x00FF00, 0x0000FF, 0, 0, 0);
    choose(200, 75, IMAGE, file);
    assertEquals(file.getPath(), sketch.loadPath);
    // The extension is stripped: foto.png gives foto.
    assertEquals(file("foto").getPath(), sketch.savePath);
    assertEquals(6, sketch.source.pixels.length);
    choose(200, 75, IMAGE, null);
    assertNull(sketch.source);
    // The image chooser opens from (80, 80) as well; choosing a text file leaves source null.
    choose(80, 80, IMAGE, folder.newFile("texto.txt"));
    assertNull(sketch.source);
  }

  /** The notes of a MIDI file as {start, key, velocity, duration}, start and duration in beats. */
  static java.util.List<double[]> notes(File file) throws Exception {
    java.util.List<double[]> notes = new java.util.ArrayList<>();
    javax.sound.midi.Sequence sequence = MidiSystem.getSequence(file);
    // With PPQ timing the resolution is ticks per beat, so tick / resolution gives beats.
    double beat = sequence.getResolution();
    for (Track track : sequence.getTracks())
      for (int i = 0; i < track.size(); i++) {
        MidiEvent event = track.get(i);
        // Meta and system-exclusive messages, such as tempo, are skipped.
        if (!(event.getMessage() instanceof ShortMessage)) continue;
        ShortMessage message = (ShortMessage) event.getMessage();
        // A new note gets duration -1 to mark it as still open.
        if (message.getCommand() == ShortMessage.NOTE_ON)
          notes.add(new double[] {event.getTick() / beat, message.getData1(), message.getData2(), -1});
        else if (message.getCommand() == ShortMessage.NOTE_OFF)
          for (double[] note : notes)
            if (note[1] == message.getData1() && note[3] < 0) {
              // A NOTE_OFF closes the earliest open note with the same key.
              note[3] = event.getTick() / beat - note[0];
              break;
            }
      }
    return notes;
  }

  /** Chooses and converts a 3x3 image whose notes are (70, 120, 1 beat), (45, 90, the given duration) and (20, 60, 0). */
  File convert(int duration) throws Exception {
    // The duration argument is itself one of the nine pixels; 0x100000 gives half a beat, as the
    // conversion test shows.
    choose(200, 75, IMAGE, image("base.png", 3, 3, 0x808080, 0xFFFFFF, 0x200000, 0x404040, 0x808080, duration, 0, 0, 0));
    click(200, 155);
    waitFor(() -> sketch.rec_status == 2);
    // The MIDI name is the base name, then 0, then .mid.
    return file("base0.mid");
  }

  @Test public void showsTheChosenImage() throws Exception {
    // 600 values fill the 30 by 20 image.
    int[] red = new int[600];
    java.util.Arrays.fill(red, 0xFF0000);
    choose(200, 75, IMAGE, image("rojo.png", 30, 20, red));
    click(80, 80);
    assertEquals(2, sketch.guiface);
    assertEquals(0xFFFF0000, pixel(240, 115));
  }

  @Test public void choosesTheAudioFileName() throws Exception {
    choose(70, 130, SOUND, file("audio"));
    assertEquals(file("audio").getPath(), sketch.savePath);
    assertEquals(3, sketch.guiface);
    click(100, 30);
    choose(300, 115, SOUND, file("otro"));
    assertEquals(file("otro").getPath(), sketch.savePath);
  }

  @Test public void watchesTheLineInput() throws Exception {
    choose(70, 130, SOUND, file("audio"));
    assertEquals(3, sketch.guiface);
    assertEquals(0xFFDD002D, pixel(182, 125));
  }

  @Test public void convertsTheImageToMidi() throws Exception {
    choose(200, 75, IMAGE, image("otra.png", 1, 3, new int[3]));
    // Cancelling the sound chooser before converting must leave rec_status at 0.
    choose(300, 115, SOUND, null);
    click(200, 155);
    assertEquals("converted with no audio file name", 0, sketch.rec_status);
    java.util.List<double[]> notes = notes(convert(0x100000));
    assertEquals(3, notes.size());
    assertArrayEquals(new double[] {0, 70, 120, 1}, notes.get(0), 0.01);
    // The second note starts a quarter beat in and lasts half a beat.
    assertArrayEquals(new double[] {0.25, 45, 90, 0.5}, notes.get(1), 0.01);
  }

  @Test public void playsAndRecordsEachFile() throws Exception {
    File midi = convert(0xFFFFFF);
    // The timestamp is kept to prove the MIDI file is not rewritten during recording.
    long written = midi.lastModified();
    waitFor(() -> sketch.rec_status == 0);
    assertEquals(1, sketch.guiface);
    assertNull(sketch.loadPath);
    assertEquals("MIDI written while recording", written, midi.lastModified());
    AudioInputStream wav = AudioSystem.getAudioInputStream(file("base0.wav"));
    byte[] sound = wav.readAllBytes();
    int loudest = 0;
    // Reads 16-bit little-endian samples: the low byte is masked to unsigned, the shifted high
    // byte carries the sign, and the cast to short keeps 16 bits. A peak above 1000 of 32767 rules
    // out silence.
    for (int i = 0; i < sound.length; i += 2) loudest = Math.max(loudest, Math.abs((short) (sound[i] & 0xFF | sound[i + 1] << 8)));
    assertTrue("silent: " + loudest, loudest > 1000);
  }

  @Test public void interruptsConversionAndRecording() throws Exception {
    choose(200, 75, IMAGE, image("base.png", 60, 60, new int[3600]));
    click(200, 155);
    // The 60 by 60 image is large enough that index passing 30 catches the conversion midway,
    // before the click at (300, 210) interrupts it.
    waitFor(() -> sketch.index > 30);
    click(300, 210);
    assertEquals(0, sketch.rec_status);
    assertNull(sketch.source);
    assertTrue(notes(file("base0.mid")).size() > 10);
    convert(0xFFFFFF);
    waitFor(() -> sketch.recorder != null);
    click(80, 180);
    assertEquals(0, sketch.rec_status);
    assertEquals(1, sketch.guiface);
    assertFalse(sketch.myscore.isPlaying());
    // More than 44 bytes means the WAV file holds data past a canonical header.
    assertTrue(file("base0.wav").length() > 44);
  }

  @Test public void showsTheErrorWhenAMidiFileCannotBeRead() throws Exception {
    // A directory named base0.mid makes the MIDI file unusable, and the sketch is expected to
    // switch to guiface 4.
    file("base0.mid").mkdir();
    convert(0);
    waitFor(() -> sketch.rec_status == 0);
    assertEquals(4, sketch.guiface);
    move(300, 210, Cursor.HAND_CURSOR);
    click(300, 210);
    assertEquals(1, sketch.guiface);
  }

  @Test public void goesHomeFromTheInicioButtonOnly() throws Exception {
    choose(70, 130, SOUND, file("audio"));
    click(89, 15);
    // Row 48 lies just outside the inicio link and row 47 just inside it.
    click(122, 48);
    assertEquals(3, sketch.guiface);
    click(122, 47);
    assertEquals(1, sketch.guiface);
  }

  @Test public void exitsStoppingPlaybackAndRecording() throws Exception {
    convert(0xFFFFFF);
    waitFor(() -> sketch.recorder != null);
    press(100, 230);
    waitFor(() -> exitStatus != null);
    assertEquals(0, (int) exitStatus);
    assertFalse(sketch.myscore.isPlaying());
    assertFalse(sketch.recorder.isRecording());
  }

  void move(int x, int y, int cursor) throws Exception {
    post(MouseEvent.MOUSE_MOVED, x, y);
    frames();
    assertEquals(x + "," + y, cursor, sketch.getCursor().getType());
  }

  @Test public void pointsWithAHandOverButtonsAndActiveLinks() throws Exception {
    // Every button and link position of the first screen must show the hand cursor.
    for (int[] at : new int[][] {{100, 30}, {80, 80}, {70, 130}, {80, 180}, {100, 230}, {200, 75}, {300, 115}, {200, 155}})
      move(at[0], at[1], Cursor.HAND_CURSOR);
    move(150, 30, Cursor.DEFAULT_CURSOR);
    // (300, 210) shows the hand only after a conversion has started.
    move(300, 210, Cursor.DEFAULT_CURSOR);
    choose(200, 75, IMAGE, image("base.png", 60, 60, new int[3600]));
    click(200, 155);
    move(300, 210, Cursor.HAND_CURSOR);
  }

  @Test public void scalesTheImageAndItsThumbnail() throws Exception {
    choose(200, 75, IMAGE, image("ancha.png", 500, 250, new int[125000]));
    // Both images keep their aspect ratio: 500x250 becomes 400x200 with a 200x100 thumbnail, and
    // 100x800 becomes 50x400 with a 20x160 thumbnail.
    assertEquals("400x200 200x100", sizes());
    choose(200, 75, IMAGE, image("alta.png", 100, 800, new int[80000]));
    assertEquals("50x400 20x160", sizes());
  }

  String sizes() {
    return sketch.source.width + "x" + sketch.source.height + " " + sketch.image_small.width + "x" + sketch.image_small.height;
  }

  @Test public void takesTheBaseNameFromTheImagePath() throws Exception {
    choose(200, 75, IMAGE, image("a.b/foto.jpeg", 2, 2, new int[4]));
    assertEquals(file("a.b/foto").getPath(), sketch.savePath);
    // The dot inside the directory name a.b is at index 1; a name with no dot gives -1.
    assertEquals(1, sketch.wherepoint("a.b/foto"));
    assertEquals(-1, sketch.wherepoint("foto"));
  }

  @Test public void startsANewMidiFileEvery1600Notes() throws Exception {
    // 267 by 18 is 4806 pixels. The white pixel at 4800 is expected to open the second file, whose
    // two notes follow the first 1600.
    int[] pixels = new int[4806];
    pixels[4800] = 0xFFFFFF;
    choose(200, 75, IMAGE, image("base.png", 267, 18, pixels));
    // A higher frame rate lets the long conversion finish within waitFor's 30 seconds.
    sketch.frameRate(1000);
    click(200, 155);
    waitFor(() -> sketch.rec_status == 2);
    assertEquals(1600, notes(file("base0.mid")).size());
    java.util.List<double[]> last = notes(file("base1.mid"));
    assertEquals(2, last.size());
    assertArrayEquals(new double[] {0, 120, 60, 0}, last.get(0), 0.01);
  }

  @Test public void drawsWholePercents() throws Exception {
    stopDrawing();
    // Drawing outside draw needs beginDraw and endDraw. Drawing was stopped first so the next
    // frame cannot paint over the bar.
    sketch.g.beginDraw();
    sketch.percent(165, 2, 3);
    sketch.g.endDraw();
    // Two of three is 66.67 percent. The test expects 66 whole steps of 3 pixels to be filled from
    // x = 170, not a rounded 67.
    assertEquals(0xFFDD002D, sketch.get(170 + 66 * 3, 170));
    assertEquals(0xFFFFF6D8, sketch.get(170 + 67 * 3, 170));
  }
}
