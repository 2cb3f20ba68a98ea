/*
 * Records microphone audio into one AMR-NB file, SendVoice.amr, under the app's files directory.
 * Callers run prepareRecorder, then startRecording, may poll getAmplitude meanwhile, and end with
 * stopRecording. The recording flag keeps start and stop from acting twice. Each prepareRecorder
 * deletes the previous file, so only the latest recording is kept.
 */
package com.fw.gps.util;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

public class VoiceRecorder {
    private MediaRecorder recorder;
    private String fileName;
    /**
     * Evaluated when a VoiceRecorder is constructed, so the Application instance must already
     * exist.
     */
    private String recordDir = Application.getInstance().getContext().getFilesDir()
            .getAbsolutePath() + "/TestRecord";
    private boolean recording = false;

    public void deleteRecordFile() {
        File recordFile = new File(recordDir + "/" + fileName + ".amr");
        if (recordFile.exists()) {
            recordFile.delete();
        }
    }

    public double getAmplitude() {
        if (!recording) return 0;
        try {
            // MediaRecorder reports the peak amplitude since the previous call.
            return recorder.getMaxAmplitude();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getFileNameWithExt() {
        return fileName + ".amr";
    }

    public void prepareRecorder() {
        File dir = new File(recordDir);
        if (!dir.exists()) dir.mkdir();
        fileName = "SendVoice";
        // Removes the last recording first, since every recording reuses the same file name.
        deleteRecordFile();
        recorder = new MediaRecorder();
        recorder.setOutputFile(recordDir + "/" + fileName + ".amr");
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    }

    public void startRecording() {
        if (!recording) {
            try {
                recorder.prepare();
                recorder.start();
                recording = true;
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A failed start releases the recorder and leaves recording false.
                recorder.release();
            } catch (IOException e) {
                e.printStackTrace();
                recorder.release();
            }
        }
    }

    public void stopRecording() {
        if (recording) {
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Release runs even when stop throws, so prepareRecorder is needed before the next
            // recording.
            recorder.release();
            recording = false;
        }
    }
}
