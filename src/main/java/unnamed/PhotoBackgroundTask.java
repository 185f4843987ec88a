/*
 * Sets every clip of type 0 in a project to the project's photo duration and rebuilds its frames.
 * It then recounts the project and, when any duration changed, adjusts the sounds and subtitles.
 * onProjectUpdated marks a project id in a static set; start removes the mark and, only if it was
 * there, runs process on the io scheduler through asObservable. Marks are kept per id, so several
 * updates before one start lead to a single run.
 */
package unnamed;

import com.dalderel.app.entity.AudioDataManager;
import com.dalderel.app.entity.VideoClip;
import com.dalderel.app.entity.VideoClipManager;
import com.dalderel.app.entity.VideoProject;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Brings a project's photo clips in line with its settings: each photo lasts the project's photo
 * duration, its timeline frames are made anew for the new shape and background, and the times of
 * the project, its sounds and subtitles follow.
 */
public class PhotoBackgroundTask {

    /**
     * Ids of projects waiting for work, shared by all instances and guarded by the class lock.
     */
    private static final Set<Integer> pending = new HashSet<>();

    private final VideoProject project;

    public PhotoBackgroundTask(VideoProject project) {
        this.project = project;
    }

    /**
     * Marks the project's photos as needing the work, done on the next start.
     */
    public static synchronized void onProjectUpdated(VideoProject project) {
        pending.add(project.getId());
    }

    /**
     * Does the marked work for the project in the background.
     */
    public static void start(VideoProject project) {
        // The check and removal share onProjectUpdated's lock, so only one start consumes a given
        // mark.
        synchronized (PhotoBackgroundTask.class) {
            // A null project or an unmarked id does nothing.
            if (project == null || !pending.remove(project.getId())) {
                return;
            }
        }
        // subscribeOn(io) runs process off the caller's thread; any error reaches
        // ResultSubscriber.onError and is only logged.
        new PhotoBackgroundTask(project).asObservable().subscribeOn(Schedulers.io())
                .subscribe(new ResultSubscriber<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Logger.debug("photos processed " + result);
                    }
                });
    }

    /**
     * Emits true once the work is done; it runs when subscribed.
     */
    public Observable<Boolean> asObservable() {
        return Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return process();
            }
        });
    }

    Boolean process() throws Exception {
        boolean changed = false;
        for (VideoClip clip : project.getClipList()) {
            if (clip.getType() != 0) {
                continue;
            }
            // Old frames are cleared first (the call decides which), and generateVideoFrames
            // rebuilds them afterwards for every type 0 clip, even when its duration already
            // matched.
            project.deleteClipFramesIfNotUsed(clip);
            if (clip.getDuration() != project.getPhotoDuration()) {
                clip.setDuration(project.getPhotoDuration());
                clip.update();
                changed = true;
            }
            VideoClipManager.generateVideoFrames(clip);
        }
        // Always recounted, since frames were rebuilt; getDuration below reads the recounted
        // value.
        project.recountVideoDurationAndFrames();
        // Sounds and subtitles are adjusted only when some clip's duration changed.
        if (changed) {
            AudioDataManager.updateAudiosDurations(project.getSoundList(), project.getDuration());
            SubtitleManager.adjustStartTimes(project.getSubtitleList(), project);
        }
        // The thumbnail is redone only when the first clip is of type 0.
        if (project.hasClips() && project.getClipByIndex(0).getType() == 0) {
            project.updateThumbnail();
            project.update();
        }
        // Always true; failures arrive as exceptions through the observable.
        return true;
    }
}
