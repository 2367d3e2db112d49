/*
 * Shows one tile per remote call participant, each holding a WebRTC SurfaceViewRenderer, and skips
 * the participant whose id string equals currentUserId. Per-participant state lives in maps keyed
 * by the id as a string: camera flag, renderer-initialized flag, track-bound flag, the saved
 * VideoTrack and the renderer last bound for that id. setVideoTrack stores a track and then either
 * asks for a rebind or attaches it directly through attachSinkWithRetry, which waits for the view
 * to have a nonzero size before adding it as a sink. onBindViewHolder attaches saved tracks the
 * same way, and onViewRecycled detaches and releases them. Every position is an index into the
 * filtered list, so getItemCount, getFilteredParticipant and getParticipantPosition must agree on
 * skipping the local user.
 */
package com.example.unlimitedpossibilities12.messenger;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.unlimitedpossibilities12.R;
import com.example.unlimitedpossibilities12.api.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class VideoParticipantsAdapter extends RecyclerView.Adapter<VideoParticipantsAdapter.VideoViewHolder> {
    private static final String TAG = "VideoParticipantsAdapter";
    private List<User> participants; // Список участников
    private Map<String, Boolean> cameraStates; // Карта состояний камеры
    /**
     * Filled in onBindViewHolder, so it holds the renderer most recently bound for each id, and
     * entries are removed when their row is recycled.
     */
    private Map<String, SurfaceViewRenderer> videoViews; // Карта для сохранения ссылок на SurfaceViewRenderer
    private Map<String, Boolean> videoViewInitialized; // Карта для отслеживания инициализации SurfaceViewRenderer
    /**
     * False while a saved track still needs addSink. attachSinkWithRetry attaches only while this
     * is false, which keeps it from adding the same sink twice.
     */
    private Map<String, Boolean> videoTracksBound; // Отслеживаем, подключены ли треки
    /**
     * A track is stored here as soon as it arrives, even before it is attached. A missing entry or
     * a null value means the tile shows the no-video text.
     */
    private Map<String, VideoTrack> boundVideoTracks; // Карта для хранения подключённых треков
    private EglBase eglBase; // Экземпляр EglBase
    /**
     * Compared against String.valueOf(user.getId()), so it must hold the local user's numeric id
     * written as a decimal string.
     */
    private String currentUserId;
    private OnCameraToggleListener cameraToggleListener;

    @Override
    public long getItemId(int position) {
        // Stable ids taken from user ids let RecyclerView keep each tile tied to its participant
        // across notifyDataSetChanged.
        return getFilteredParticipant(position).getId();  // ✅ стабильный ID для каждого участника
    }

    // Метод для проверки, инициализирован ли SurfaceViewRenderer
    public boolean isVideoViewInitialized(String userId) {
        // Ids with no entry count as not initialized.
        return videoViewInitialized.getOrDefault(userId, false);
    }

    // Метод для установки состояния инициализации SurfaceViewRenderer
    public void setVideoViewInitialized(String userId, boolean isInitialized) {
        videoViewInitialized.put(userId, isInitialized);
        Log.d(TAG, "setVideoViewInitialized: userId=" + userId + ", initialized=" + isInitialized);
    }

    // Метод для проверки, подключён ли трек
    public boolean isVideoTrackBound(String userId) {
        return videoTracksBound.getOrDefault(userId, false);
    }

    // Метод для установки состояния подключения трека
    public void setVideoTrackBound(String userId, boolean isBound) {
        videoTracksBound.put(userId, isBound);
        Log.d(TAG, "setVideoTrackBound: userId=" + userId + ", bound=" + isBound);
    }

    // Метод для получения SurfaceViewRenderer по userId
    public SurfaceViewRenderer getVideoView(String userId) {
        SurfaceViewRenderer videoView = videoViews.get(userId);
        Log.d(TAG, "getVideoView: userId=" + userId + ", videoView=" + (videoView != null ? videoView.toString() : "null"));
        return videoView;
    }

    public interface OnCameraToggleListener {
        void onCameraToggle(boolean isEnabled);
    }

    /**
     * The participants list reference is kept as passed. Every participant, the local user
     * included, starts with the camera off, the renderer uninitialized, nothing bound and no saved
     * track.
     */
    public VideoParticipantsAdapter(List<User> participants, String currentUserId, EglBase eglBase, OnCameraToggleListener listener) {
        this.participants = participants;
        this.currentUserId = currentUserId;
        this.eglBase = eglBase;
        this.cameraToggleListener = listener;
        this.cameraStates = new HashMap<>();
        this.videoViews = new HashMap<>();
        this.videoViewInitialized = new HashMap<>();
        this.videoTracksBound = new HashMap<>();
        this.boundVideoTracks = new HashMap<>();
        for (User user : participants) {
            String userId = String.valueOf(user.getId());
            cameraStates.put(userId, false); // Начальное состояние камеры — выключена
            videoViewInitialized.put(userId, false);
            videoTracksBound.put(userId, false);
        }
        // Set in the constructor because RecyclerView rejects changing stable-id mode once an
        // observer is registered.
        setHasStableIds(true);
        Log.d(TAG, "Adapter initialized with currentUserId=" + currentUserId + ", participants size=" + participants.size());
        for (User user : participants) {
            String userId = String.valueOf(user.getId());
            cameraStates.put(userId, false); // Начальное состояние камеры — выключена
            videoViewInitialized.put(userId, false);
            videoTracksBound.put(userId, false);
            boundVideoTracks.put(userId, null);
        }
        Log.d(TAG, "Adapter initialized with ...");
    }

    /**
     * Builds fresh maps containing only the ids in the new list, carrying over each id's old
     * values. Departed participants lose their state, newcomers start as false or null, and the
     * local user gets no entry. videoViews is kept as it was, so renderers of departed ids stay in
     * it until their rows are recycled.
     */
    public void updateParticipants(List<User> newParticipants) {
        Log.d(TAG, "updateParticipants: old size=" + participants.size() + ", new size=" + newParticipants.size());

        // Создаём новые карты для хранения данных
        Map<String, Boolean> newCameraStates = new HashMap<>();
        Map<String, Boolean> newVideoViewInitialized = new HashMap<>();
        Map<String, Boolean> newVideoTracksBound = new HashMap<>();
        Map<String, VideoTrack> newBoundVideoTracks = new HashMap<>();

        // Переносим состояния для участников из newParticipants, исключая currentUserId
        for (User user : newParticipants) {
            String userId = String.valueOf(user.getId());
            // Пропускаем currentUserId
            if (!userId.equals(currentUserId)) {
                newCameraStates.put(userId, cameraStates.getOrDefault(userId, false));
                newVideoViewInitialized.put(userId, videoViewInitialized.getOrDefault(userId, false));
                newVideoTracksBound.put(userId, videoTracksBound.getOrDefault(userId, false));
                newBoundVideoTracks.put(userId, boundVideoTracks.getOrDefault(userId, null));
            }
        }

        // Заменяем старые карты на новые
        cameraStates = newCameraStates;
        videoViewInitialized = newVideoViewInitialized;
        videoTracksBound = newVideoTracksBound;
        boundVideoTracks = newBoundVideoTracks;

        // Обновляем список участников (всё ещё включаем currentUserId, фильтрация будет в getItemCount)
        participants = newParticipants;

        // Уведомляем адаптер об изменении данных
        notifyDataSetChanged();
    }

    /**
     * Each holder's renderer is initialized at creation with the shared EGL context, and again on
     * bind only after a recycle released it. If init throws, the error is logged and the holder is
     * still returned, with isInitialized left false.
     */
    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_participant, parent, false);
        VideoViewHolder holder = new VideoViewHolder(view);
        try {
            holder.videoView.init(eglBase.getEglBaseContext(), new RendererCommon.RendererEvents() {
                @Override
                public void onFirstFrameRendered() {
                    // Maps the holder's current position back to a user and forces a redraw only
                    // if that user's track is recorded as bound.
                    Log.d(TAG, "First frame rendered for holder position: " + holder.getAdapterPosition());
                    String userId = getUserIdFromPosition(holder.getAdapterPosition());
                    if (userId != null && isVideoTrackBound(userId)) {
                        holder.videoView.invalidate(); // Принудительный рендеринг
                    }
                }

                @Override
                public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                    // Resolution changes are reported from the renderer's own thread, so the
                    // relayout below is posted to the view. This lets the tile re-measure for the
                    // new aspect ratio under SCALE_ASPECT_FIT.
                    Log.d(TAG, "Frame resolution changed: " + videoWidth + "x" + videoHeight + " for position: " + holder.getAdapterPosition());

                    // ✅ Вызываем invalidate() и requestLayout() в UI-потоке
                    holder.videoView.post(() -> {
                        holder.videoView.requestLayout();
                        holder.videoView.invalidate();
                        Log.d(TAG, "Frame resolution changed: triggered layout in UI thread for position: " + holder.getAdapterPosition());
                    });
                }
            });
            // Установить базовые параметры
            holder.videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
            holder.videoView.setEnableHardwareScaler(true);
            // Puts this surface above other SurfaceViews in the window that are not media
            // overlays.
            holder.videoView.setZOrderMediaOverlay(true);
            holder.isInitialized = true;
            Log.d(TAG, "Initialized SurfaceViewRenderer in onCreateViewHolder");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing SurfaceViewRenderer: " + e.getMessage(), e);
        }
        return holder;
    }

    /**
     * Posting to the view means the size is read after pending layout. At nonzero size the track
     * is attached, stored and marked bound, then the placeholder is hidden and the row is
     * refreshed. At zero size it retries every 100 ms; with maxAttempts 3, attempts 0, 1 and 2
     * reschedule and attempt 3 takes the fallback, so there are four checks about 300 ms apart in
     * total.
     */
    private void attachSinkWithRetry(SurfaceViewRenderer videoView, String userId, VideoTrack videoTrack, int attempt, int maxAttempts) {
        videoView.post(() -> {
            int width = videoView.getWidth();
            int height = videoView.getHeight();
            Log.d(TAG, "attachSinkWithRetry attempt=" + attempt + ", width=" + width + ", height=" + height + " for userId=" + userId);

            if (width > 0 && height > 0) {
                if (videoTrack != null && !isVideoTrackBound(userId)) {
                    // When called from setVideoTrack the stored track is already the new one, so
                    // this removes and re-adds the same sink. When called from a bind, a different
                    // stored track is detached first, so one renderer never receives frames from
                    // two tracks.
                    VideoTrack oldTrack = boundVideoTracks.get(userId);
                    if (oldTrack != null) {
                        oldTrack.removeSink(videoView);
                    }
                    videoTrack.addSink(videoView);
                    boundVideoTracks.put(userId, videoTrack);
                    setVideoTrackBound(userId, true);
                    Log.d(TAG, "Attached video track after layout ready for userId: " + userId);

                    videoView.invalidate();
                    TextView noVideoText = findNoVideoText(videoView);
                    if (noVideoText != null) noVideoText.setVisibility(View.GONE);

                    // The refresh carries a payload so the row is rebound in this same holder, and
                    // because the track is now marked bound, onBindViewHolder does not start another
                    // attach.
                    int participantIndex = getParticipantPosition(userId);
                    if (participantIndex != -1) {
                        notifyItemChanged(participantIndex, userId);
                    }
                } else {
                    if (videoTrack != null) {
                        Log.d(TAG, "Video track already bound or null for userId: " + userId);
                    }
                }
            } else {
                if (attempt < maxAttempts) {
                    // Повторяем попытку через 100ms
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        attachSinkWithRetry(videoView, userId, videoTrack, attempt + 1, maxAttempts);
                    }, 100);
                } else {
                    Log.e(TAG, "Failed to attach sink after " + maxAttempts + " attempts — sizes still 0 for userId: " + userId);

                    // 👉 fallback: принудительно подключаем трек, даже если размеры 0
                    if (videoTrack != null && !isVideoTrackBound(userId)) {
                        videoTrack.addSink(videoView);
                        boundVideoTracks.put(userId, videoTrack);
                        setVideoTrackBound(userId, true);
                        Log.d(TAG, "Fallback: Attached video track despite zero sizes for userId: " + userId);

                        videoView.invalidate();
                        TextView noVideoText = findNoVideoText(videoView);
                        if (noVideoText != null) noVideoText.setVisibility(View.GONE);

                        int participantIndex = getParticipantPosition(userId);
                        if (participantIndex != -1) {
                            notifyItemChanged(participantIndex, userId);
                        }
                    }
                }
            }
        });
    }


    // Вспомогательный метод для получения userId по позиции
    private String getUserIdFromPosition(int position) {
        User user = getFilteredParticipant(position);
        if (user != null) {
            return String.valueOf(user.getId());
        }
        Log.w(TAG, "getUserIdFromPosition: No user found for position=" + position);
        return null;
    }

    // Ищет текст-заглушку внутри плитки, которой принадлежит view
    private TextView findNoVideoText(View view) {
        View itemView = view;
        while (itemView.getParent() instanceof View && !(itemView.getParent() instanceof RecyclerView)) {
            itemView = (View) itemView.getParent();
        }
        return itemView.findViewById(R.id.no_video_text);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // The position is in the filtered list, so this is never the local user while the position
        // is in range.
        User user = getFilteredParticipant(position);
        String userId = String.valueOf(user.getId());
        Log.d(TAG, "onBindViewHolder: position=" + position + ", userId=" + userId + ", width=" + holder.videoView.getWidth() + ", height=" + holder.videoView.getHeight());

        holder.usernameTextView.setText(user.getUsername());
        // Registers this holder's renderer under the user's id, so a later setVideoTrack for that
        // id can reach it directly.
        videoViews.put(userId, holder.videoView);

        if (!holder.isInitialized) {
            try {
                holder.videoView.init(eglBase.getEglBaseContext(), null);
                holder.isInitialized = true;
            } catch (Exception e) {
                Log.e(TAG, "Error re-initializing SurfaceViewRenderer: " + e.getMessage(), e);
            }
        }

        boolean isCameraOn = cameraStates.getOrDefault(userId, false);
        VideoTrack savedTrack = boundVideoTracks.get(userId);

        // Visibility depends on whether a track is saved, not on the camera flag. A saved track
        // that is not yet bound is attached with up to three retries.
        if (savedTrack != null) {
            holder.videoView.setVisibility(View.VISIBLE);
            holder.noVideoText.setVisibility(View.GONE);

            // Подключаем трек, если он ещё не подключён
            if (!isVideoTrackBound(userId)) {
                attachSinkWithRetry(holder.videoView, userId, savedTrack, 0, 3);
            }
        } else {
            holder.videoView.setVisibility(View.GONE);
            holder.noVideoText.setVisibility(View.VISIBLE);
        }

        // A fresh layout pass gives a renderer that was just made visible a size for
        // attachSinkWithRetry to see.
        holder.videoView.requestLayout();
        holder.videoView.postInvalidate();
        holder.toggleCameraButton.setVisibility(View.GONE); // Пока не используется
    }

    // Вспомогательный метод для получения участника с учётом фильтрации currentUserId
    private User getFilteredParticipant(int position) {
        int filteredIndex = 0;
        for (User user : participants) {
            String participantId = String.valueOf(user.getId());
            if (participantId.equals(currentUserId)) {
                continue; // Пропускаем currentUserId
            }
            if (filteredIndex == position) {
                return user; // Это участник, соответствующий позиции
            }
            filteredIndex++;
        }
        Log.e(TAG, "getFilteredParticipant: No participant found for position=" + position);
        return participants.get(0); // Возвращаем первого участника как запасной вариант
    }

    @Override
    public void onViewRecycled(VideoViewHolder holder) {
        super.onViewRecycled(holder);
        int participantIndex = holder.getAdapterPosition();
        // getAdapterPosition returns -1 for a holder no longer tied to data, so such holders are
        // skipped.
        if (participantIndex >= 0 && participantIndex < getItemCount()) {
            String userId = getUserIdFromPosition(participantIndex);
            SurfaceViewRenderer videoView = holder.videoView;
            boolean isCurrentView = videoViews.get(userId) == videoView;
            if (videoView != null) {
                // Удаляем видеотрек и очищаем ресурсы
                VideoTrack videoTrack = boundVideoTracks.get(userId);
                if (videoTrack != null) {
                    videoTrack.removeSink(videoView);
                    Log.d(TAG, "Removed video track sink for userId: " + userId);
                    // The saved track is removed as well, so the next bind of this user shows the
                    // no-video text until setVideoTrack supplies a track again.
                    if (isCurrentView) {
                        boundVideoTracks.remove(userId);
                    }
                }
                videoView.clearImage(); // Очищаем изображение
                try {
                    // release can throw, which is logged so that the map cleanup below still runs.
                    videoView.release();
                    Log.d(TAG, "Released SurfaceViewRenderer for userId: " + userId);
                } catch (Exception e) {
                    Log.e(TAG, "Error releasing SurfaceViewRenderer for userId: " + userId + ", error: " + e.getMessage());
                }
                if (isCurrentView) {
                    videoViews.remove(userId); // Удаляем из карты
                    setVideoViewInitialized(userId, false); // Сбрасываем состояние
                    setVideoTrackBound(userId, false); // Сбрасываем состояние трека
                }
                holder.isInitialized = false;
            }
        } else {
            Log.w(TAG, "Invalid position in onViewRecycled: " + participantIndex);
        }
    }
    /**
     * The inverse of getFilteredParticipant. With ids 5, 7, 9 and currentUserId "7", id "9" gives
     * 1, and the local id or an unknown id gives -1.
     */
    private int getParticipantPosition(String userId) {
        int position = 0;
        for (User user : participants) {
            if (String.valueOf(user.getId()).equals(currentUserId)) continue;
            if (String.valueOf(user.getId()).equals(userId)) return position;
            position++;
        }
        Log.w(TAG, "getParticipantPosition: userId=" + userId + " not found in filtered participants");
        return -1;
    }

    /**
     * Always posts to the main looper, even when already on it, so the action runs after the
     * current message finishes.
     */
    private void runOnUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /**
     * The previous track is detached from the registered renderer, then the new track is saved and
     * marked unbound, so whichever path follows will attach it. A null track also records the
     * camera as off. With no registered renderer, a row
     * refresh lets onBindViewHolder attach the track later; otherwise it is attached on the main
     * thread with up to six retries, about 600 ms.
     */
    public void setVideoTrack(String userId, VideoTrack videoTrack) {
        if (userId.equals(currentUserId)) {
            Log.d(TAG, "setVideoTrack: Ignoring for currentUserId=" + userId + " (handled by localVideoView)");
            return;
        }

        Log.d(TAG, "setVideoTrack: userId=" + userId + ", videoTrack=" + (videoTrack != null ? "not null" : "null"));

        // Отключаем предыдущий трек от текущего рендерера
        VideoTrack previousTrack = boundVideoTracks.get(userId);
        SurfaceViewRenderer previousView = videoViews.get(userId);
        if (previousTrack != null && previousView != null) {
            previousTrack.removeSink(previousView);
        }

        // Сохраняем трек независимо от UI
        boundVideoTracks.put(userId, videoTrack);
        setVideoTrackBound(userId, false); // ещё не подключён
        setCameraState(userId, videoTrack != null);

        SurfaceViewRenderer videoView = videoViews.get(userId);
        if (videoView == null) {
            Log.w(TAG, "VideoView is null for userId: " + userId + " — track saved, will bind in onBindViewHolder");
            int participantIndex = getParticipantPosition(userId);
            if (participantIndex != -1) {
                notifyItemChanged(participantIndex);
            }
            return;
        }

        runOnUiThread(() -> {
            videoView.setVisibility(View.VISIBLE);
            // Clears the last frame of the previous track so stale video is not shown while the
            // new track attaches.
            videoView.clearImage();
            videoView.requestLayout();
            Log.d(TAG, "setVideoTrack: forcing re-attachment for userId=" + userId +
                    ", width=" + videoView.getWidth() +
                    ", height=" + videoView.getHeight());


            // 👉 ВСЕГДА переподключаем трек
            attachSinkWithRetry(videoView, userId, videoTrack, 0, 6);

            int participantIndex = getParticipantPosition(userId);
            if (participantIndex != -1) {
                notifyItemChanged(participantIndex);
            }
        });
    }

    /**
     * Only records the flag and refreshes the row on the main thread; the local user is ignored.
     * Through setVideoTrack this posts a second refresh of the same row.
     */
    public void setCameraState(String userId, boolean isOn) {
        if (userId.equals(currentUserId)) {
            Log.d(TAG, "setCameraState: Ignoring for currentUserId=" + userId + " (handled by localVideoView)");
            return; // ✅ Пропускаем currentUserId
        }

        Log.d(TAG, "setCameraState: userId=" + userId + ", isCameraOn=" + isOn);
        cameraStates.put(userId, isOn);
        runOnUiThread(() -> {
            int participantIndex = getParticipantPosition(userId);
            if (participantIndex != -1) {
                notifyItemChanged(participantIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Подсчитываем количество участников, исключая currentUserId
        int count = participants.size();
        for (User user : participants) {
            if (String.valueOf(user.getId()).equals(currentUserId)) {
                count--;
                break;
            }
        }
        Log.d(TAG, "getItemCount: total=" + participants.size() + ", excluding currentUserId=" + currentUserId + ", returning=" + count);
        return count;
    }

    public Map<String, SurfaceViewRenderer> getVideoViews() {
        // Returns the adapter's own map, so any change the caller makes to it changes the renderer
        // lookup used by setVideoTrack and onViewRecycled.
        return videoViews;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView usernameTextView;
        SurfaceViewRenderer videoView;
        TextView noVideoText;
        Button toggleCameraButton;
        /**
         * Set true once the renderer is initialized, in onCreateViewHolder or on a later bind, and
         * reset to false when the row is recycled.
         */
        boolean isInitialized;

        VideoViewHolder(View itemView) {
            super(itemView);
            usernameTextView = itemView.findViewById(R.id.username_text_view);
            videoView = itemView.findViewById(R.id.video_view);
            noVideoText = itemView.findViewById(R.id.no_video_text);
            toggleCameraButton = itemView.findViewById(R.id.toggle_camera_button);
            isInitialized = false;
            Log.d(TAG, "Created VideoViewHolder for videoView=" + (videoView != null ? videoView.toString() : "null"));
        }
    }
}
