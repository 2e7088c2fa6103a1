// Stand-in for the native LAME wrapper's LameBuilder (com.naman14:androidlame): the encoder settings.
package com.naman14.androidlame;

public class LameBuilder {
    // The wrapper's defaults: 44.1 kHz in, output rate chosen by LAME (0), 128 kbps, two channels.
    int inSampleRate = 44100;
    int outSampleRate = 0;
    int outBitrate = 128;
    int outChannel = 2;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannel) {
        this.outChannel = outChannel;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
