/*
 * Stand-in for the SoundCipher library's score class, which no registry serves. It holds only the
 * members that pipe calls and hands the work to javax.sound.midi: the notes are kept as MIDI
 * events, written as a standard MIDI file and played on Java Sound's default sequencer and
 * synthesizer. Failures are printed, never thrown, since pipe catches nothing.
 */
package arb.soundcipher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class SCScore {

  /** Ticks per beat. */
  static final int PPQ = 480;
  /** MIDI meta event that sets the tempo, in microseconds per beat. */
  static final int TEMPO = 0x51;

  final List<MidiEvent> notes = new ArrayList<MidiEvent>();
  double bpm = 120;
  int program;
  int repeat;
  Sequencer sequencer;

  /** Adds a note; start and duration are in beats, pitch is the MIDI key, dynamic the velocity. */
  public void addNote(double startBeat, double pitch, double dynamic, double duration) {
    long start = Math.round(startBeat * PPQ);
    int key = (int) Math.round(pitch);
    try {
      notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, (int) Math.round(dynamic)), start));
      notes.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), start + Math.round(duration * PPQ)));
    } catch (Exception e) {
      System.err.println("SCScore: can't add the note: " + e);
    }
  }

  public void tempo(double bpm) {
    this.bpm = bpm;
  }

  public void instrument(double program) {
    this.program = (int) program;
  }

  /** How many more times playback repeats; 0 plays once. */
  public void repeat(double times) {
    repeat = (int) times;
  }

  public void empty() {
    notes.clear();
  }

  /** The score as a sequence of one track: tempo and instrument first, then the notes. */
  Sequence sequence() throws Exception {
    Sequence sequence = new Sequence(Sequence.PPQ, PPQ);
    Track track = sequence.createTrack();
    int perBeat = (int) Math.round(60000000 / bpm);
    track.add(new MidiEvent(new MetaMessage(TEMPO, new byte[] {(byte) (perBeat >> 16), (byte) (perBeat >> 8), (byte) perBeat}, 3), 0));
    track.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
    for (MidiEvent note : notes) track.add(note);
    return sequence;
  }

  public void writeMidiFile(String path) {
    try {
      MidiSystem.write(sequence(), 0, new File(path));
    } catch (Exception e) {
      System.err.println("SCScore: can't write " + path + ": " + e);
    }
  }

  /** Adds the notes of a MIDI file to the score, and takes its tempo and instrument. */
  public void addMidiFile(String path) {
    try {
      Sequence file = MidiSystem.getSequence(new File(path));
      for (Track track : file.getTracks()) {
        for (int i = 0; i < track.size(); i++) {
          MidiMessage message = track.get(i).getMessage();
          if (message instanceof MetaMessage && ((MetaMessage) message).getType() == TEMPO) {
            byte[] data = ((MetaMessage) message).getData();
            bpm = 60000000.0 / ((data[0] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[2] & 0xFF);
          } else if (message instanceof ShortMessage) {
            ShortMessage event = (ShortMessage) message;
            if (event.getCommand() == ShortMessage.PROGRAM_CHANGE) program = event.getData1();
            else if (event.getCommand() == ShortMessage.NOTE_ON || event.getCommand() == ShortMessage.NOTE_OFF)
              notes.add(new MidiEvent(event, track.get(i).getTick() * PPQ / file.getResolution()));
          }
        }
      }
    } catch (Exception e) {
      System.err.println("SCScore: can't read " + path + ": " + e);
    }
  }

  /** Plays the score on the default sequencer; a score with no notes does not start. */
  public void play() {
    if (notes.isEmpty()) {
      System.err.println("SCScore: no notes to play");
      return;
    }
    try {
      if (sequencer == null) {
        sequencer = MidiSystem.getSequencer();
        sequencer.open();
      }
      sequencer.setSequence(sequence());
      sequencer.setLoopCount(repeat);
      sequencer.start();
    } catch (Exception e) {
      System.err.println("SCScore: can't play: " + e);
    }
  }

  public boolean isPlaying() {
    return sequencer != null && sequencer.isRunning();
  }

  public void stop() {
    if (isPlaying()) sequencer.stop();
  }
}
