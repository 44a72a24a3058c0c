/*
 * Saves the current audio mode and speakerphone flag, switches to communication mode, picks the
 * output and tells an optional listener which device was chosen. The stop method writes the saved
 * pair back. The started flag makes stop do nothing unless start has run since the last stop.
 */
package tv.ixtavik.mrtc;

import android.content.Context;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes call audio: communication mode, on the wired headset when one is plugged in and on the
 * speaker phone otherwise. stop puts back what start changed.
 */
class MRTCAudioManager {

    enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
    }

    interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final AudioManager audioManager;
    /**
     * Captured by start and written back by stop. It only means something while started is true.
     */
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean started;

    private MRTCAudioManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    static MRTCAudioManager create(Context context) {
        return new MRTCAudioManager(context);
    }

    void start(AudioManagerEvents events) {
        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        started = true;

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Set<AudioDevice> availableAudioDevices = new HashSet<>();
        // Speaker phone is always offered; a wired headset is added only when one is reported as
        // plugged in.
        availableAudioDevices.add(AudioDevice.SPEAKER_PHONE);
        AudioDevice selectedAudioDevice = AudioDevice.SPEAKER_PHONE;
        if (audioManager.isWiredHeadsetOn()) {
            availableAudioDevices.add(AudioDevice.WIRED_HEADSET);
            selectedAudioDevice = AudioDevice.WIRED_HEADSET;
        }
        // The speaker is on exactly when no wired headset is present, so with a headset plugged in
        // the sound leaves the speaker and goes to the headset.
        audioManager.setSpeakerphoneOn(selectedAudioDevice == AudioDevice.SPEAKER_PHONE);

        if (events != null) {
            events.onAudioDeviceChanged(selectedAudioDevice, availableAudioDevices);
        }
    }

    void stop() {
        if (!started) {
            return;
        }
        started = false;
        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMode(savedAudioMode);
    }
}
