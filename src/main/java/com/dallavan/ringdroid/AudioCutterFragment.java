/*
 * The action sheet's cut screen. It reads the recording's MP3 frames (after a leading ID3v2 tag)
 * to show its length, lets the user move a start and an end over the frame boundaries with two
 * seek bars, and on saving copies the frames between them into a new .mp3 file beside the
 * original, hands its path to the listener (which stores it as a new recording) and goes back.
 * An end not after the start is refused.
 */
package com.dallavan.ringdroid;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.data.AppLog;
import com.dallavan.callrecorder.data.AppUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.wimingAppsRecorderCalls.PersianCallRecorderAuto2019.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class AudioCutterFragment extends Fragment {
    private static final String EXTRA_FILE_PATH = "extra_file_path";
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] MPEG1_RATES = {44100, 48000, 32000};

    private String filePath;
    private OnCutListener listener;
    /**
     * {byte offset, start in ms} of each frame, and last {end offset, length in ms}: seek bar
     * positions are indexes into it, so a cut always falls on frame boundaries.
     */
    private List<double[]> frames;
    private SeekBar startBar, endBar;
    private TextView startText, endText;

    public interface OnCutListener {
        void onCutSuccess(String path);
    }

    public static AudioCutterFragment newInstance(String filePath, OnCutListener listener) {
        AudioCutterFragment fragment = new AudioCutterFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_FILE_PATH, filePath);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = getArguments().getString(EXTRA_FILE_PATH);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_cutter, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.cutter_title);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getSupportFragmentManager().popBackStack();
            }
        });

        try {
            frames = readFrames(new File(filePath));
        } catch (IOException e) {
            AppLog.error("Exception: " + e.toString());
            frames = new ArrayList<>();
        }
        if (frames.size() < 2) {
            ToastUtils.show(getActivity(), R.string.cutter_error_read, Toast.LENGTH_SHORT);
            requireActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        int last = frames.size() - 1;
        ((TextView) view.findViewById(R.id.text_length)).setText(getString(R.string.cutter_length, timeAt(last)));
        startText = view.findViewById(R.id.text_start);
        endText = view.findViewById(R.id.text_end);
        startBar = view.findViewById(R.id.seek_start);
        endBar = view.findViewById(R.id.seek_end);
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                startText.setText(getString(R.string.cutter_start, timeAt(startBar.getProgress())));
                endText.setText(getString(R.string.cutter_end, timeAt(endBar.getProgress())));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setOnSeekBarChangeListener(seekListener);
        endBar.setOnSeekBarChangeListener(seekListener);
        startBar.setMax(last);
        endBar.setMax(last);
        endBar.setProgress(last);
        seekListener.onProgressChanged(startBar, 0, false);

        view.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private String timeAt(int index) {
        return AppUtils.formatDuration((long) frames.get(index)[1]);
    }

    private void save() {
        int first = startBar.getProgress(), last = endBar.getProgress();
        if (last <= first) {
            ToastUtils.show(getActivity(), R.string.cutter_error_range, Toast.LENGTH_SHORT);
            return;
        }
        File source = new File(filePath);
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        File out = new File(source.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + "_cut_" + System.currentTimeMillis() + ".mp3");
        long pos = (long) frames.get(first)[0], end = (long) frames.get(last)[0];
        try (RandomAccessFile in = new RandomAccessFile(source, "r"); FileOutputStream os = new FileOutputStream(out)) {
            byte[] buffer = new byte[65536];
            in.seek(pos);
            while (pos < end) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, end - pos));
                if (n < 0)
                    break;
                os.write(buffer, 0, n);
                pos += n;
            }
        } catch (IOException e) {
            AppLog.error("Exception: " + e.toString());
            ToastUtils.show(getActivity(), R.string.cutter_error_save, Toast.LENGTH_SHORT);
            return;
        }
        listener.onCutSuccess(out.getAbsolutePath());
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Walks the MPEG-1/2/2.5 Layer III frames of an MP3 file from the end of a leading ID3v2 tag:
     * from each header (sync, version, layer, bitrate index, sample-rate index, padding) the frame
     * length and its samples (1152 for MPEG-1, 576 otherwise) give the next frame and the time.
     * A byte that starts no valid header is stepped over; a Xing/Info frame at the start is left
     * out, since it describes the whole original file.
     */
    static List<double[]> readFrames(File file) throws IOException {
        List<double[]> frames = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long length = in.length(), pos = 0;
            double ms = 0;
            byte[] h = new byte[40];
            if (in.read(h, 0, 10) == 10 && h[0] == 'I' && h[1] == 'D' && h[2] == '3')
                pos = 10 + ((h[5] & 0x10) != 0 ? 10 : 0)
                        + ((h[6] & 0x7F) << 21 | (h[7] & 0x7F) << 14 | (h[8] & 0x7F) << 7 | (h[9] & 0x7F));
            while (pos + 4 <= length) {
                in.seek(pos);
                int read = in.read(h, 0, h.length);
                int version = (h[1] >> 3) & 3, bitrate = (h[2] >> 4) & 15, rate = (h[2] >> 2) & 3;
                if ((h[0] & 0xFF) != 0xFF || (h[1] & 0xE0) != 0xE0 || version == 1 || ((h[1] >> 1) & 3) != 1
                        || bitrate == 0 || bitrate == 15 || rate == 3) {
                    pos++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                int samples = mpeg1 ? 1152 : 576;
                int hz = MPEG1_RATES[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate];
                String head = new String(h, 0, read, "ISO-8859-1");
                if (!frames.isEmpty() || !(head.contains("Xing") || head.contains("Info"))) {
                    frames.add(new double[]{pos, ms});
                    ms += samples * 1000.0 / hz;
                }
                pos += samples / 8 * kbps * 1000 / hz + ((h[2] >> 1) & 1);
            }
            frames.add(new double[]{Math.min(pos, length), ms});
        }
        return frames;
    }
}
