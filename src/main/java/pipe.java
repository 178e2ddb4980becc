/*
 * Turns an image into sound: every three pixels become one note, the notes are written to numbered
 * MIDI files, and each file is then played while the line input is recorded to a matching WAV
 * file. draw() runs the work one step per frame according to rec_status (0 idle, 1 building MIDI,
 * 2 playing and recording) and paints the panel chosen by guiface. mouseClicked() moves between
 * these states by hit-testing fixed rectangles that match the button images and labels drawn in
 * draw(). resetApp() returns everything to idle, and resetMidi() clears the score before each new
 * file.
 */
import arb.soundcipher.SCScore;

import ddf.minim.AudioInput;
import ddf.minim.AudioRecorder;
import ddf.minim.Minim;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;

public class pipe extends PApplet {



PFont font, errfont;
PImage homeButton, imageButton, soundButton, stopButton, stopButtonGray, exitButton;
PImage image_small;
String errmsg;
/**
 * Panel shown in draw(): 1 step list, 2 image preview, 3 input monitor, 4 error message.
 */
int guiface;

SCScore myscore = new SCScore();
/**
 * Note counter; each note starts at beat / 4, so notes are a quarter beat apart.
 */
double beat;

Minim minim;
AudioInput in;
AudioRecorder recorder;

String loadPath;
String savePath;

PImage source;
/**
 * Pixels per MIDI file; at three pixels per note this is 1600 notes.
 */
final int maxsize = 4800;
/**
 * Position of the next unread pixel in source.pixels; it advances by 3 per note.
 */
int index;
/**
 * Number of the MIDI file being filled, which ends as the number of the last file written.
 */
int file_cont;
/**
 * Number of the file currently being played and recorded, from 0 up to file_cont.
 */
int file_index;
int rec_status;
 

public void setup() {
  size(510, 260);
  smooth();

  ImageIcon icon = new ImageIcon(loadBytes("pipe.gif"));
  frame.setIconImage(icon.getImage());
  frame.setTitle("Pipe version 1.0");
  
  font = loadFont("SansSerif.plain-24.vlw");
  errfont = loadFont("Impact-24.vlw");

  homeButton = loadImage("inicio.gif");
  imageButton = loadImage("imagen.gif");
  soundButton = loadImage("sonido.gif");
  stopButton = loadImage("detener.gif");
  stopButtonGray = loadImage("detener_gray.gif");
  exitButton = loadImage("salir.gif");

  // Stereo line input with a 2048-sample buffer at 32000 Hz, used both for recording and for the
  // waveform in panel 3.
  minim = new Minim(this);
  in = minim.getLineIn(2, 2048, 32000);
  
  resetApp();
}

public void draw() {

  background(0xFF0C1D2A);

  textFont(font, 12);
  noStroke();
  fill(0xFF000000);
  ellipse(260, 130, 450, 400);

  fill(0xFF0C1D2A);
  ellipse(340, 130, 450, 400);



  image(homeButton, 90, 15);
  image(imageButton, 68, 65);
  image(soundButton, 60, 115);
  image(exitButton, 90, 215);

  switch(rec_status) {
  case 0:
    image(stopButtonGray, 68, 165);
    break;

  case 1:
    image(stopButton, 68, 165);
    // Stops once no full triple of pixels is left; with 10 pixels, notes start at 0, 3 and 6 and
    // pixel 9 is dropped. Setting index to the length makes the progress bar read 100%.
    if ((index + 2) >= source.pixels.length) {
      index = source.pixels.length;
      savefiles(file_cont);
      rec_status=2;
      
      break;
    }

    // The masked RGB values of three pixels are scaled into the note's pitch (20 to 120), dynamic
    // (60 to 120) and duration (0 to 8 beats).
    myscore.addNote(
    beat / 4.0, 
    map(source.pixels[index] & 0xFFFFFF, 0, 0xFFFFFF, 20, 120), 
    map(source.pixels[index+1] & 0xFFFFFF, 0, 0xFFFFFF, 60, 120), 
    map(source.pixels[index+2] & 0xFFFFFF, 0, 0xFFFFFF, 0, 8)
    );

    ++beat;
    index+=3;

    // True only when index is a multiple of 4800, i.e. every 1600 notes, and a note is left for the
    // new file. A 400x400 image gives 160000 pixels, so it produces files 0 to 33.
    if (index % maxsize < 3 && (index + 2) < source.pixels.length) { // new file
      savefiles(file_cont);
      file_cont++;
      resetMidi();
    }

    break;

  case 2:
    image(stopButton, 68, 165);

    // A null recorder means recording has not started yet, so the first frame in this state starts
    // file 0.
    if (recorder == null) {
      if (!startRecording(file_index)) guiface=4;
    }

    // Playback ending marks the end of the current file; after file_cont has been recorded, the
    // app goes back to idle.
    if ( ! myscore.isPlaying() ) 
    {
      stopRecording();
      savefiles(file_index);
      file_index++;

      if(file_index>file_cont)
        resetApp();

      else if (!startRecording(file_index)) guiface=4;
    }

    break;
  }
  
  

  switch(guiface) {

  case 1:
    stroke(0xFFFFFFFF);
    strokeWeight(1);
    strokeCap(ROUND);
 
    fill(0xFFFFFFFF);
    text("Siga los pasos a continuaci\u00f3n:", 170, 55);
    text("1. Escoja una imagen.", 170, 75);
    line(180, 80, 285, 80);
    fill(0xFF799FBB);
    // Paths longer than 50 characters show the first 15 and last 30 with "..." between, so an
    // 80-character path shows 48.
    if (source != null && loadPath != null)
      text("<"  +(loadPath.length()>50?loadPath.substring(0, 15)+"..."+loadPath.substring(loadPath.length()-30, loadPath.length()):loadPath) +">", 170, 95);
      else
        text( "<ninguno>", 170, 95);
        fill(0xFFFFFFFF);
        text("2. Entre el nombre del archivo de audio.", 170, 115);
        line(180, 120, 377, 120);
        fill(0xFF799FBB);
        if (savePath != null)
          text("<" +(savePath.length()>50?savePath.substring(0, 15)+"..."+savePath.substring(savePath.length()-30, savePath.length()):savePath) +">", 170, 135);
          else 
            text( "<ninguno>", 170, 135);
            fill(0xFFFFFFFF);
            text("3. Convertir imagen a sonido.", 170, 155);
            line(180, 160, 322, 160);
            switch(rec_status)
            { 
              case 1:  percent(165,index,source.pixels.length);
                       textFont(errfont,12);
                       fill(0xFFFFF6D8);
                       text( "CONVIRTIENDO A MIDI", 265, 195);
                       fill(0xFFDD002D);
                       text( "INTERRUMPIR!", 280, 215);

                       return;

              case 2:  percent(165,file_index,file_cont+1);
                       textFont(errfont,12);
                       fill(0xFFFFF6D8);
                       text( "GRABANDO SONIDO", 270, 195);
                       fill(0xFFDD002D);
                       text( "INTERRUMPIR!", 280, 215);
                       return;
            } 

            break;

          case 2:

            // Centres the preview, which is at most 200x160, inside a 300x160 area.
            image(image_small,  185+(300-image_small.width)/2, 35+(160-image_small.height)/2 );
            fill(0xFFFFFFFF);
            textAlign(LEFT);
            text("Archivo: "+(loadPath.length()>115?loadPath.substring(0, 45)+"..."+loadPath.substring(loadPath.length()-60, loadPath.length()):loadPath) , 190, 200, 290, 50 );
            textAlign(LEFT);
            noFill();
            strokeWeight(1);
            strokeCap(ROUND);
            stroke(0xFFFFFFFF);
            rect(180, 25, 310, 220);

            break;

          case 3:

            fill(0xFFDD002D);

            if (rec_status==2) {
              text("Encendido...", 180, 80);
              text("Grabando en: " + (savePath.length()>115?savePath.substring(0, 45)+"..."+savePath.substring(savePath.length()-60, savePath.length()):savePath) + file_index + ".wav", 190, 200, 290, 50 );
            }
            else {
              text("Apagado...", 180, 80);
            }

            noFill();
            stroke(0xFFDD002D);
            strokeWeight(1);
            strokeCap(ROUND);
            rect(180, 90, 310, 100);
            line(180, 90+50, 180+310, 90+50);

            strokeWeight(5);
            strokeCap(SQUARE);

            // Draws 62 bars per channel, each sampling the buffer at a position scaled from x. A
            // silent sample gives a 25-pixel bar, -1 reaches the top of its half and +1 flattens
            // it.
            for (int i = 0; i < 310; i += 5) {
              line(180+2+i, 140, 180+3+i, 140-25+ in.left.get((int)map(i, 0, 310, 0, in.bufferSize ()-1) )*25);
              line(180+2+i, 190, 180+3+i, 190-25+ in.right.get((int)map(i, 0, 310, 0, in.bufferSize ()-1) ) *25);
            }

            break;

          case 4:
            textFont(font,12);
            fill(0xFFFFF6D8);
            text(errmsg, 170, 55, 330, 250 );
            textFont(errfont,12);
            fill(0xFFDD002D);
            text("ACEPTAR", 280, 215);

            break;
          }
        }


public void stop()
{

  if(myscore.isPlaying())
    myscore.stop();
   
   if(rec_status==2 && recorder != null)
    recorder.endRecord();

  in.close();
  minim.stop();
  exit();
}


public void resetApp()
{
  loadPath = null;
  savePath = null;
  source = null;
  recorder = null;
  image_small = null;
  
  errmsg = "ERROR!!! La aplicaci\u00f3n no pudo iniciar el proceso de grabaci\u00f3n." +
  "Esto puede tener varias causas. Que se haya borrado accidentalmente uno de los archivos " +
  "midi, o se haya vuelto inaccesible. Que el disco est\u00e9 protegido contra escritura o no " +
  "haya suficiente espacio libre. Que se est\u00e9 sobrescribiendo un archivo protegido contra escritura. \n" +
  "Intente descartar todos estas causas o alguna otra. Si el problema" +
  "persiste comunn\u00edquese con el programador a trav\u00e9s del correo "+
  "contacto@pipe-app.example";


  // Clearing index and both file counters lets the next conversion start at pixel 0 and file 0.
  rec_status = 0;
  index = 0;
  // An error screen stays up until ACEPTAR is clicked.
  if (guiface != 4)
    guiface=1;
  file_cont = 0;
  file_index = 0;

  resetMidi();
}

public void resetMidi()
{
  // At tempo 80 with quarter-beat spacing, the 1600 notes of a full file start over 400 beats,
  // about five minutes.
  myscore.stop();
  myscore.empty();
  myscore.instrument(0.0f);
  myscore.repeat(0.0f);
  myscore.tempo(80.0f);

  beat = 0;
}

public boolean selectImage() {

  source = null;
  loadPath = selectInput("Seleccione un archivo de imagen...");

  if (loadPath == null)
  {
    return false;
  }

  source = loadImage(loadPath);

  if (source == null)
  {
    return false;
  }

  // Scales so the longer side is 400 and the other keeps the aspect ratio; smaller images are left
  // alone.
  if (source.width>400 || source.height>400)
  {
    if (source.width>source.height)
      source.resize(400, 0);

    else
      source.resize(0, 400);
  }
  // Fills source.pixels, which draw() reads during conversion.
  source.loadPixels();

  setimage_small();

  // Drops an extension of up to four characters: "/a/cat.png" gives "/a/cat", so files become
  // "/a/cat0.mid". In "/a.b/cat" the dot is too far from the end, so the whole path is kept.
  int wherepoint = wherepoint(loadPath);
  if (wherepoint != -1 && wherepoint >= loadPath.length()-5)
  {
    savePath = loadPath.substring(0, wherepoint);
  } 
  else
  {
    savePath = loadPath;
  }

  return true;
}


public void setimage_small()
{
  // Works on a copy so that source stays at full size; a 400x100 image becomes 640x160 and then
  // 200x50.
  image_small = source.get();
  image_small.resize(0, 160);
  if (image_small.width>200)
  {
    image_small.resize(200, 0);
  }
}

/**
 * Returns the index of the last '.', or -1 when there is none, including for an empty string.
 */
public int wherepoint(String path)
{

  int pos;

  for (pos = path.length ()-1; pos >= 0 && path.charAt(pos) != '.'; pos--);

  return pos;
}

public boolean selectMusic() {

  recorder = null;
  // Replaces the base name derived from the image; cancelling sets it to null, which disables step
  // 3.
  savePath = selectOutput("Seleccione un archivo de sonido...");

  if (savePath == null)
  {
    return false;
  }
  else
  {


    return true;

  }
}

// Shows a modal chooser over the window; returns the chosen path, or null when cancelled.
public String selectInput(String prompt) {
  return selectFile(prompt, JFileChooser.OPEN_DIALOG);
}

public String selectOutput(String prompt) {
  return selectFile(prompt, JFileChooser.SAVE_DIALOG);
}

public String selectFile(String prompt, int type) {
  JFileChooser chooser = new JFileChooser();
  chooser.setDialogTitle(prompt);
  chooser.setDialogType(type);
  // A null button text makes the chooser use the default for its dialog type.
  if (chooser.showDialog(frame, null) != JFileChooser.APPROVE_OPTION)
    return null;
  return chooser.getSelectedFile().getAbsolutePath();
}

/**
 * Loads the MIDI file written for fileNum and records the input to the WAV file with the same
 * number. It returns false when the recorder cannot be created or playback does not start; the
 * caller then shows the error panel.
 */
public boolean startRecording(int fileNum) {

  recorder = null; 

  myscore.empty();

  recorder = minim.createRecorder(in, savePath + fileNum + ".wav", false);
  
   if(recorder == null)
    return false;
   
  recorder.beginRecord();
  myscore.addMidiFile(savePath + fileNum + ".mid");
  myscore.play();

  if (!myscore.isPlaying())
  {
    recorder.endRecord();
    
    return false;
  }

  // A low frame rate is enough for draw() to poll isPlaying(); stopRecording() restores 30.
  frameRate(5);

  return true;
}

public boolean stopRecording()
{
  // Null when the recorder could not be created.
  if (recorder != null)
    recorder.endRecord();

  myscore.stop();

  frameRate(30);

  return true;
}

/**
 * Writes the MIDI file while converting and the WAV file while recording; in the idle state it
 * does nothing.
 */
public void savefiles(int fileNum)
{
 
  if(rec_status == 1)
    myscore.writeMidiFile(savePath +fileNum +".mid");
    
  
  if(rec_status == 2 && recorder != null)
    recorder.save();
}

public void percent(int y, int value, int total)
{
  
  // Integer percent; the bar is 100 three-pixel ticks, red up to the percentage and light after
  // it.
  int percentValue = value * 100 / total;

  smooth();
  stroke(0xFFDD002D);
  strokeWeight(2);
  strokeCap(SQUARE);
  int step;
  for (step=1; step <= percentValue; step++)
    line(170+step*3, y, 170+step*3, y+10);
  stroke(0xFFFFF6D8);
  for (; step < 101; step++)
    line(170+step*3, y, 170+step*3, y+10);
    
  text( percentValue+"%", 475, y+ 10);
  
  
}

public void mouseClicked() {

  // The side-button rectangles are 32x32 and match the images drawn in draw().
  if (mouseX >= 90 && mouseY >= 15 && mouseX <= 122 && mouseY <=47) {
    guiface=1;
  }

  if (mouseX >= 68 && mouseY >= 65 && mouseX <= 100 && mouseY <=97) {
    if (source==null)
      selectImage();
    if (source!=null)
      guiface=2;
  }

  if (mouseX >= 60 && mouseY >= 115 && mouseX <= 92 && mouseY <=147) {
    if (savePath==null)
      selectMusic();
    if (savePath!=null)
      guiface=3;
  }

  // The stop button saves the file in progress before resetting; guiface is set afterwards because
  // resetApp() keeps the error panel.
  if (mouseX >= 68 && mouseY >= 165 && mouseX <= 100 && mouseY <=197) {

    switch(rec_status) {
    case 1:
        savefiles(file_cont);
        resetApp();
        guiface=1;
      break;

    case 2:
        stopRecording();
        savefiles(file_index);
        resetApp();
        guiface=1;
      break;
    }
  }

  if (mouseX >= 90 && mouseY >= 215 && mouseX <= 122 && mouseY <=247) {
    // Exit goes through stop() so that playback and recording are ended before the program quits.
    stop();
  }

  switch(guiface) {

  case 1:

    if (rec_status == 0) {

      if (mouseX >= 170 && mouseY >= 65 && mouseX <= 285 && mouseY <=85)
        selectImage();

      if (mouseX >= 170 && mouseY >= 105 && mouseX <= 380 && mouseY <=125)
        selectMusic();


      // savePath is set when an image loads, but a cancelled audio chooser clears it.
      if (source != null && savePath != null) {

        if (mouseX >= 170 && mouseY >= 145 && mouseX <= 325 && mouseY <=165)
          rec_status = 1;
      }
    }

    // This is the same interrupt as the stop button, triggered by the INTERRUMPIR label.
    if (mouseX >= 280 && mouseY >= 200 && mouseX <= 345 && mouseY <=215) {
     
    switch(rec_status) {
    case 1:
      savefiles(file_cont);
      resetApp();
      
      break;

    case 2:
      stopRecording();
      savefiles(file_index);
      resetApp();
      
      break;
    }
    }

    break;
    
  case 4: 
      // ACEPTAR leaves the error panel, the only way out apart from the home button.
      if (mouseX >= 280 && mouseY >= 200 && mouseX <= 320 && mouseY <=215)
        guiface=1;

     break;
    }

  }



/**
 * These rectangles must match those in mouseClicked() so that the hand cursor appears only where a
 * click does something.
 */
public void mouseMoved() {
  cursor(ARROW);
  if (mouseX >= 90 && mouseY >= 15 && mouseX <= 122 && mouseY <=47 
  || mouseX >= 68 && mouseY >= 65 && mouseX <= 100 && mouseY <=97
  || mouseX >= 60 && mouseY >= 115 && mouseX <= 92 && mouseY <=147
  || mouseX >= 68 && mouseY >= 165 && mouseX <= 100 && mouseY <=197
  || mouseX >= 90 && mouseY >= 215 && mouseX <= 122 && mouseY <=247)
  {
    cursor(HAND);
  }

  switch(guiface)
  {

  case 1:
    if ((mouseX >= 170 && mouseY >= 65 && mouseX <= 285 && mouseY <=85) ||
      (mouseX >= 170 && mouseY >= 105 && mouseX <= 380 && mouseY <=125)||
      (mouseX >= 170 && mouseY >= 145 && mouseX <= 325 && mouseY <=165))
    {
      cursor(HAND);
    }

    if (rec_status != 0) {

      if (mouseX >= 280 && mouseY >= 200 && mouseX <= 345 && mouseY <=215) {
        cursor(HAND);
      }
    }
    break;

  case 4: 
      if (mouseX >= 280 && mouseY >= 200 && mouseX <= 320 && mouseY <=215)
        cursor(HAND); 
     
    break;
  }
}

static public void main(String args[]) {
    // Starts the sketch by its class name with the given window background colour.
    PApplet.main(new String[] { "--bgcolor=#ECE9D8", "pipe" });
  }
}
