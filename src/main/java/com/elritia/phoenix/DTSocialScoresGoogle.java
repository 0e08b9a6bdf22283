/*
 * Keeps achievement progress and leaderboard best scores for the current player in the Play Games
 * services library, with a local copy that survives offline play. Local maps are read from
 * per-player private files at construction and written back whenever they change, while remote
 * maps mirror what the server last returned. A successful sign-in runs syncAchievements and
 * syncScores, whose callbacks compare server and local values, push local progress that is ahead,
 * and adopt server values otherwise. Score submission chains into a reload of the player's own
 * row, which refreshes the cached rank through the same callback the sync uses. Game-facing calls
 * update local state without a connection and reach the server only when a client is available.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DTSocialScoresGoogle extends DTSocialScores {

    /**
     * Supplies sign-in state, the API client and the player IDs that name the cache files; each
     * method checks it before reaching the server.
     */
    private DMSocialServicesGoogle services = null;
    /**
     * Server progress as last loaded, plus 0-of-100 incremental placeholders for IDs the server
     * has not reported. It is kept in memory only and is advanced together with local progress, so
     * the two compare equal after a change.
     */
    private HashMap<String, AchievementProgress> remoteAchievements = null;
    /**
     * Player rank and score per leaderboard from the last player-centered load. With no entry,
     * getLeaderboardRank returns -1.
     */
    private HashMap<String, LeaderboardRank> leaderboardRanks = null;
    /**
     * Progress kept on the device per achievement and persisted to the current player's
     * GPSAchievement_ file. It may hold IDs the server has not reported yet.
     */
    private HashMap<String, AchievementProgress> localAchievements = null;
    /**
     * Best score per leaderboard, persisted to the current player's GPSScores_ file. It is raised
     * only by submitLeaderboardScore and is seeded from the server when no value exists.
     */
    private HashMap<String, Long> localScores = null;
    // Leaderboards whose local best was resubmitted since the last syncScores, so a player row the
    // server never shows (a private profile) does not resubmit it again after every reload.
    private HashSet<String> resubmittedScores = new HashSet<String>();

    /**
     * Cached standing on one leaderboard. mRank stays -1 when the player has no visible rank, and
     * mScore holds the raw score.
     */
    public class LeaderboardRank
    {
        public long mScore = 0;
        public long mRank = -1;
    }

    /**
     * Starts with empty maps, then replaces each local map with the deserialized contents of the
     * player's file. Any failure (no file yet, unreadable data, wrong type) is swallowed and
     * leaves that map empty.
     */
    public DTSocialScoresGoogle (DMSocialServicesGoogle inServices) {
        services = inServices;
        remoteAchievements = new HashMap<String, AchievementProgress>();
        leaderboardRanks = new HashMap<String, LeaderboardRank>();

        localAchievements = new HashMap<String, AchievementProgress>();
        localScores = new HashMap<String, Long>();

        try {
            // The player ID is part of the file name, so each account on the device keeps its own
            // offline progress.
            String fileName = "GPSScores_" + services.getScoringCurrentPlayerID();
            FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            localScores = (HashMap<String, Long>)ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
        }

        localAchievements = new HashMap<String, AchievementProgress>();
        try {
            String fileName = "GPSAchievement_" + services.getScoringCurrentPlayerID();
            FileInputStream fis = DCCore.getInstance().getApplication().openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            localAchievements = (HashMap<String, AchievementProgress>)ois.readObject();
            ois.close();
            fis.close();
        } catch (Exception e) {
        }

    }

    /**
     * Overwrites the current player's achievement file with the whole map. Write errors are
     * ignored, so a failed write loses only persistence and leaves the in-memory state intact.
     */
    private void saveAchievements ()
    {
        try {
            String fileName = "GPSAchievement_" + services.getScoringCurrentPlayerID();
            FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(localAchievements);
            os.close();
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * Same as saveAchievements, for the best-score map and the GPSScores_ file.
     */
    private void saveScores ()
    {
        try {
            String fileName = "GPSScores_" + services.getScoringCurrentPlayerID();
            FileOutputStream fos = DCCore.getInstance().getApplication().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(localScores);
            os.close();
            fos.close();
        } catch (Exception e) {

        }
    }

    /**
     * Marks an achievement fully done locally and, when signed in, unlocks it on the server.
     * Before that, local values are overwritten by the remote cache so the step count matches the
     * server's scale; with nothing loaded yet, the placeholder makes it 100 of 100. The file is
     * rewritten only when something changed, so repeated calls on a finished achievement do
     * nothing.
     */
    @Override
    public void completeAchievement (String achievementId)
    {
        // Stays null when offline. The local update still happens, and the unlock is pushed later
        // when loadAchievementsCallback finds local progress ahead of the server.
        GoogleApiClient client = null;
        if (services.isScoringSignedIn()) {
            client = services.getClient();
        }

        boolean dirty = false;

        AchievementProgress localAchievement = localAchievements.get(achievementId);
        AchievementProgress remoteAchievement = remoteAchievements.get(achievementId);
        if (localAchievement == null) {
            localAchievement = new AchievementProgress();
            localAchievements.put(achievementId, localAchievement);
            dirty = true;
        }

        // An achievement not yet loaded from the server gets a 0-of-100 incremental placeholder,
        // so progress can be tracked in percent before the first sync.
        if (remoteAchievement == null) {
            remoteAchievement = new AchievementProgress();
            remoteAchievement.mCurrentStep = 0;
            remoteAchievement.mTotalStep = 100;
            remoteAchievement.mType = Achievement.TYPE_INCREMENTAL;
            remoteAchievements.put(achievementId, remoteAchievement);
        }

        // Sync with remote
        if (localAchievement.mType != remoteAchievement.mType ||
            localAchievement.mCurrentStep != remoteAchievement.mCurrentStep ||
            localAchievement.mTotalStep != remoteAchievement.mTotalStep) {

            localAchievement.mType = remoteAchievement.mType;
            localAchievement.mCurrentStep = remoteAchievement.mCurrentStep;
            localAchievement.mTotalStep = remoteAchievement.mTotalStep;
            dirty = true;
        }

        // Unlocks only when the achievement is not already complete. The remote cache is updated
        // too, so the next comparison sees no difference.
        if (localAchievement.mCurrentStep != localAchievement.mTotalStep) {
            localAchievement.mCurrentStep = localAchievement.mTotalStep;
            remoteAchievement.mCurrentStep = localAchievement.mCurrentStep;

            if (client != null) {
                Games.Achievements.unlockImmediate(client, achievementId);
            }
            dirty = true;
        }

        if (dirty) {
            saveAchievements();
        }
    }

    @Override
    public int getAchievementProgress (String achievementId)
    {
        AchievementProgress achievement = remoteAchievements.get(achievementId);
        if (achievement != null) {
            // Integer percent from the remote cache, rounded down. For example, 2 of 3 steps gives
            // 200/3 = 66, and an unlocked standard achievement (1 of 1) gives 100.
            return achievement.mCurrentStep * 100 / achievement.mTotalStep;
        }
        return 0;
    }

    @Override
    public long getLeaderboardRank (String leaderboardId)
    {
        LeaderboardRank rank = leaderboardRanks.get(leaderboardId);
        // Returns -1 both for unknown leaderboards and for ones where the last load stored no
        // visible rank.
        return rank != null ? rank.mRank : -1;
    }

    @Override
    public long getLeaderboardScore (String leaderboardId)
    {
        LeaderboardRank rank = leaderboardRanks.get(leaderboardId);
        // The server score from the last load takes precedence over the local best; with neither,
        // the result is 0. After a load that found no row and no local best, the rank entry holds
        // 0.
        return rank != null ? rank.mScore : localScores.get(leaderboardId) != null ? localScores.get(leaderboardId) : 0;
    }

    @Override
    public void getLeaderboardTable (String leaderboardId, int callbackId, int offset, int number)
    {
        if (services.isScoringSignedIn()) {
            GoogleApiClient client = services.getClient();
            if (client != null) {
                // At most 25 rows are requested per call.
                number = Math.min(number, 25);
                // Loads the all-time public top scores. When the player is signed out or there is
                // no client, no callback ever reaches callbackId.
                PendingResult<Leaderboards.LoadScoresResult> r = Games.Leaderboards.loadTopScores(client, leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, number);
                r.setResultCallback (new ResultCallback<Leaderboards.LoadScoresResult>() {
                    @Override
                    public void onResult(Leaderboards.LoadScoresResult loadTopScoresResult) {
                        if (loadTopScoresResult.getStatus().isSuccess()) {
                            LeaderboardScoreBuffer scores = loadTopScoresResult.getScores();
                            int scoreCount = scores.getCount();
                            // Three parallel arrays with one slot per returned row, in the order
                            // the server gave.
                            String[] names = new String[scoreCount];
                            long[] rankings = new long[scoreCount];
                            long[] scoreList = new long[scoreCount];

                            for (int i = 0; i < scoreCount; i ++) {
                                LeaderboardScore score = scores.get(i);
                                names[i] = score.getScoreHolderDisplayName();
                                rankings[i] = score.getRank();
                                scoreList[i] = score.getRawScore();
                            }
                            // The buffer is released only after the values are copied out, because
                            // its entries are not usable afterwards.
                            scores.release();

                            nativeLeaderboardTableCallback(callbackId, names, rankings, scoreList);
                        } else {
                            // Failure is reported with three null arrays rather than empty ones.
                            nativeLeaderboardTableCallback(callbackId, null, null, null);
                        }
                    }
                });
            }
        }
    }

    public void onSignInFailed ()
    {

    }

    public void onSignInSucceeded ()
    {
        if (services.isScoringSignedIn()) {
            String lastPlayerId = services.getScoringLastPlayerID();
            // A different player than last time is signed in, so the in-memory local caches are
            // replaced by that player's own files (or emptied when there are none). This stops one
            // account's offline progress from being pushed to another. An empty last ID skips the
            // reset.
            if (!lastPlayerId.isEmpty() && lastPlayerId.compareTo(services.getScoringCurrentPlayerID()) != 0) {
                localAchievements = new HashMap<String, AchievementProgress>();
                localScores = new HashMap<String, Long>();
                try {
                    ObjectInputStream ois = new ObjectInputStream(DCCore.getInstance().getApplication().openFileInput("GPSScores_" + services.getScoringCurrentPlayerID()));
                    localScores = (HashMap<String, Long>)ois.readObject();
                    ois.close();
                } catch (Exception e) {
                }
                try {
                    ObjectInputStream ois = new ObjectInputStream(DCCore.getInstance().getApplication().openFileInput("GPSAchievement_" + services.getScoringCurrentPlayerID()));
                    localAchievements = (HashMap<String, AchievementProgress>)ois.readObject();
                    ois.close();
                } catch (Exception e) {
                }
            }

            // Achievements are synced before scores. Both run asynchronously, and their callbacks
            // work on the local maps just reloaded.
            syncAchievements();
            syncScores();
        }
    }

    /**
     * Moves an achievement to the given percent on the local copy and, when signed in, on the
     * server. Progress never goes down: standard achievements react only at 100 or more, and
     * incremental ones react only to a positive step difference. The remote cache is advanced
     * together with the local one.
     */
    @Override
    public void setAchievementProgress (String achievementId, int percentage)
    {
        GoogleApiClient client = null;
        if (services.isScoringSignedIn()) {
            client = services.getClient();
        }

        boolean dirty = false;

        AchievementProgress localAchievement = localAchievements.get(achievementId);
        AchievementProgress remoteAchievement = remoteAchievements.get(achievementId);
        if (localAchievement == null) {
            localAchievement = new AchievementProgress();
            localAchievements.put(achievementId, localAchievement);
            dirty = true;
        }

        if (remoteAchievement == null) {
            remoteAchievement = new AchievementProgress();
            remoteAchievement.mCurrentStep = 0;
            remoteAchievement.mTotalStep = 100;
            remoteAchievement.mType = Achievement.TYPE_INCREMENTAL;
            remoteAchievements.put(achievementId, remoteAchievement);
        }

        // Sync with remote
        if (localAchievement.mType != remoteAchievement.mType ||
            localAchievement.mCurrentStep != remoteAchievement.mCurrentStep ||
            localAchievement.mTotalStep != remoteAchievement.mTotalStep) {

            // Remote wins on any mismatch, so local steps ahead of the cache are discarded here.
            // loadAchievementsCallback relies on this: it stores the server values first and
            // passes the local progress as the percentage argument.
            localAchievement.mType = remoteAchievement.mType;
            localAchievement.mCurrentStep = remoteAchievement.mCurrentStep;
            localAchievement.mTotalStep = remoteAchievement.mTotalStep;
            dirty = true;
        }

        // Standard achievements have no partial state, so below 100 percent nothing is sent or
        // saved.
        if (localAchievement.mType == Achievement.TYPE_STANDARD) {
            if (percentage >= 100) {
                localAchievement.mCurrentStep = localAchievement.mTotalStep;
                remoteAchievement.mCurrentStep = localAchievement.mCurrentStep;

                if (client != null) {
                    Games.Achievements.unlockImmediate(client, achievementId);
                }
                dirty = true;
            }
        } else {
            // The percent becomes a target step count by integer division and is compared with the
            // current step. Example: total 10, current 3 and 55 percent give 10*55/100 = 5, so 2
            // steps are sent and the current step becomes 5. With 30 percent the target is 3, the
            // increment is 0, and nothing happens.
            int increment = (localAchievement.mTotalStep * percentage / 100) - localAchievement.mCurrentStep;
            if (increment > 0) {
                // The local step is capped at the total, so percentages above 100 cannot push it
                // past completion.
                localAchievement.mCurrentStep = Math.min(localAchievement.mCurrentStep + increment, localAchievement.mTotalStep);
                remoteAchievement.mCurrentStep = localAchievement.mCurrentStep;

                if (client != null) {
                    Games.Achievements.incrementImmediate(client, achievementId, increment);
                }
                dirty = true;
            }
        }

        if (dirty) {
            saveAchievements();
        }
    }

    /**
     * Opens the library's achievements screen. It does nothing when signed out, without a client,
     * or when no intent is returned.
     */
    @Override
    public void showAchievements ()
    {
        if (services.isScoringSignedIn()) {
            GoogleApiClient client = services.getClient();
            if (client != null) {
                Intent intent = Games.Achievements.getAchievementsIntent(client);
                if (intent != null) {
                    Activity activity = DCCore.getInstance().getActivity();
                    // The screen's result goes back to the activity under request code 9002, not
                    // to this class.
                    activity.startActivityForResult(intent, 9002);
                }
            }
        }
    }

    /**
     * Same pattern as showAchievements, for a single leaderboard chosen by ID.
     */
    @Override
    public void showLeaderboard (String leaderboardId)
    {
        if (services.isScoringSignedIn()) {
            GoogleApiClient client = services.getClient();
            if (client != null) {
                Intent intent = Games.Leaderboards.getLeaderboardIntent(client, leaderboardId);
                if (intent != null) {
                    Activity activity = DCCore.getInstance().getActivity();
                    activity.startActivityForResult(intent, 9002);
                }
            }
        }
    }

    /**
     * Same pattern as showAchievements, for the list of all leaderboards.
     */
    @Override
    public void showLeaderboards ()
    {
        if (services.isScoringSignedIn()) {
            GoogleApiClient client = services.getClient();
            if (client != null) {
                Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(client);
                if (intent != null) {
                    Activity activity = DCCore.getInstance().getActivity();
                    activity.startActivityForResult(intent, 9002);
                }
            }
        }
    }

    /**
     * Keeps the local best and sends every score to the server, even one below the local best. The
     * local file is rewritten only when the best improves.
     */
    @Override
    public void submitLeaderboardScore (String leaderboardId, long score)
    {
        Long prevScore = localScores.get(leaderboardId);
        if (prevScore == null || score > prevScore) {
            localScores.put(leaderboardId, score);
            saveScores();
        }

        if (services.isScoringSignedIn()) {
            GoogleApiClient client = services.getClient();
            if (client != null) {
                // Once the server accepts the score, submitScoreCallback reloads this player's
                // row, which updates leaderboardRanks.
                PendingResult<Leaderboards.SubmitScoreResult> r = Games.Leaderboards.submitScoreImmediate(client, leaderboardId, score);
                r.setResultCallback(submitScoreCallback);
            }
        }
    }

    /**
     * Requests all achievements with a forced reload that bypasses the library cache. It checks
     * only for a client, not for sign-in state.
     */
    @Override
    public void syncAchievements ()
    {
        GoogleApiClient client = services.getClient();
        if (client != null) {
            PendingResult<Achievements.LoadAchievementsResult> r = Games.Achievements.load(client, true);
            r.setResultCallback(loadAchievementsCallback);
        }
    }

    @Override
    public void syncScores ()
    {
        // Runs before the metadata load, so the callbacks of this sync start from an empty set.
        resubmittedScores.clear();
        GoogleApiClient client = services.getClient();
        if (client != null) {
            // After the forced metadata reload, leaderboardMetadataCallback requests one player
            // row per leaderboard.
            PendingResult<Leaderboards.LeaderboardMetadataResult> r = Games.Leaderboards.loadLeaderboardMetadata(client, true);
            r.setResultCallback(leaderboardMetadataCallback);
        }
    }




    /**
     * Reconciles server achievements with the local map. Server values replace the remote cache,
     * local progress ahead of the server is pushed up, server-only achievements are copied into
     * the local map, and local-only ones are sent afterwards. A failed load changes nothing.
     */
    private ResultCallback<Achievements.LoadAchievementsResult> loadAchievementsCallback =
            new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult (Achievements.LoadAchievementsResult r) {
                    if (r.getStatus().isSuccess()) {
                        AchievementBuffer buffer = r.getAchievements();
                        for (int i = 0; i < buffer.getCount(); i ++) {
                            Achievement achievement = buffer.get(i);
                            AchievementProgress remote = new AchievementProgress();
                            remote.mType = achievement.getType();
                            // Standard achievements are stored as 0 or 1 of 1 step, so both types
                            // compare through the same current/total ratio.
                            if (remote.mType == Achievement.TYPE_STANDARD) {
                                remote.mCurrentStep = achievement.getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
                                remote.mTotalStep = 1;
                            } else {
                                remote.mCurrentStep = achievement.getCurrentSteps();
                                remote.mTotalStep = achievement.getTotalSteps();
                            }
                            String achievementId = achievement.getAchievementId();
                            remoteAchievements.put(achievementId, remote);

                            AchievementProgress local = localAchievements.get(achievementId);
                            if (local != null) {
                                // Progress is compared as fractions because the local and remote
                                // totals can differ, for example a 100-step placeholder against a
                                // 5-step server achievement.
                                float localProgress = local.mCurrentStep * 1.0f / local.mTotalStep;
                                float remoteProgress = remote.mCurrentStep * 1.0f / remote.mTotalStep;
                                if (localProgress > remoteProgress) {
                                    // Local progress ahead of the server is pushed as the smallest
                                    // percentage that maps back onto the local step. For example, 2
                                    // of 3 steps is sent as 67, and 3*67/100 gives 2 again. Since
                                    // remote was just stored in remoteAchievements, the call starts
                                    // from the server's values.
                                    setAchievementProgress(achievementId, (local.mCurrentStep * 100 + local.mTotalStep - 1) / local.mTotalStep);
                                }
                            } else {
                                // Achievement do not exist locally, add it as new
                                localAchievements.put(achievementId, remote);
                                // The same object now sits in both maps, so later updates change
                                // remote and local together. The file is saved once for each such
                                // achievement.
                                saveAchievements();
                            }
                        }
                        // Released after the loop; the values read from it were already copied
                        // into the maps.
                        buffer.release();

                        // Achievements the server did not report are pushed by percent, rounded
                        // down. Inside setAchievementProgress the missing remote entry gets the
                        // 0-of-100 placeholder, so local 2 of 3 becomes 66 of 100. Each key is
                        // already present, so only values change and the iteration is not
                        // disturbed.
                        for (Map.Entry<String, AchievementProgress> entry : localAchievements.entrySet()) {
                            String achievementId = entry.getKey();
                            AchievementProgress progress = entry.getValue();
                            if (!remoteAchievements.containsKey(achievementId)) {
                                setAchievementProgress(achievementId, (progress.mCurrentStep * 100 / progress.mTotalStep));
                            }
                        }
                    }
                }
            };

    /**
     * For each leaderboard, requests the single player-centered, all-time public row;
     * loadScoresCallback handles each reply separately. When signed out or when the load fails,
     * nothing is requested.
     */
    private ResultCallback<Leaderboards.LeaderboardMetadataResult> leaderboardMetadataCallback =
            new ResultCallback<Leaderboards.LeaderboardMetadataResult> () {
                @Override
                public void onResult (Leaderboards.LeaderboardMetadataResult result) {
                    if (services.isScoringSignedIn()) {
                        GoogleApiClient client = services.getClient();
                        if (client != null && result.getStatus().isSuccess()) {
                            LeaderboardBuffer leaderboards = result.getLeaderboards();
                            for (int i = 0; i < leaderboards.getCount(); i ++) {
                                Leaderboard leaderboard = leaderboards.get(i);
                                // Only the ID is read from the entry, before the buffer is
                                // released.
                                PendingResult<Leaderboards.LoadScoresResult> r =
                                        Games.Leaderboards.loadPlayerCenteredScores(client, leaderboard.getLeaderboardId(), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1);
                                r.setResultCallback(loadScoresCallback);
                            }
                            leaderboards.release();
                        }
                    }
                }
            };

    /**
     * Reconciles one leaderboard: the server row is compared with the local best, and either the
     * local best is resubmitted or the server row is cached. It is also reached after each
     * successful submission, through submitScoreCallback.
     */
    private ResultCallback<Leaderboards.LoadScoresResult> loadScoresCallback =
            new ResultCallback<Leaderboards.LoadScoresResult> () {
                @Override
                public void onResult (Leaderboards.LoadScoresResult result) {
                    if (result.getStatus().isSuccess()) {
                        LeaderboardScoreBuffer scores = result.getScores();
                        Leaderboard leaderboard = result.getLeaderboard();
                        String leaderboardId = leaderboard.getLeaderboardId();
                        Long localScore = localScores.get(leaderboardId);

                        // No server score for the current player: resubmit the local best (once a sync) or reset the rank
                        if (scores.getCount() == 0) {
                            if (localScore != null) {
                                if (resubmittedScores.add(leaderboardId)) {
                                    submitLeaderboardScore (leaderboardId, localScore);
                                }
                            } else {
                                // A rank entry of -1 and 0 makes getLeaderboardRank report no rank
                                // and getLeaderboardScore report 0.
                                LeaderboardRank rank = new LeaderboardRank();
                                rank.mRank = -1;
                                rank.mScore = 0;
                                leaderboardRanks.put(leaderboardId, rank);
                            }
                        } else {
                            LeaderboardScore score = scores.get(0);
                            // The single row may belong to another player when this player has no
                            // visible entry; that case is treated like no row.
                            if (!score.getScoreHolder().getPlayerId().equals(services.getScoringCurrentPlayerID())) {
                                if (localScore != null) {
                                    if (resubmittedScores.add(leaderboardId)) {
                                        submitLeaderboardScore (leaderboardId, localScore);
                                    }
                                } else {
                                    LeaderboardRank rank = new LeaderboardRank();
                                    rank.mRank = -1;
                                    rank.mScore = 0;
                                    leaderboardRanks.put(leaderboardId, rank);
                                }
                            } else {
                                // The server holds less than the local best, so the local best is
                                // resubmitted. This path does not consult resubmittedScores, and
                                // the rank entry is refreshed only when the reload after
                                // submission arrives here again.
                                if (localScore != null && score.getRawScore() < localScore) {
                                    submitLeaderboardScore(leaderboardId, localScore);
                                } else {
                                    // A server score becomes the local best only when none exists.
                                    // A server score above the local best is shown through
                                    // leaderboardRanks, while localScores keeps its lower value.
                                    if (localScore == null) {
                                        localScores.put(leaderboardId, score.getRawScore());
                                        saveScores();
                                    }
                                    // An existing rank object is updated in place rather than
                                    // replaced.
                                    LeaderboardRank rank = null;
                                    if (leaderboardRanks.containsKey(leaderboardId)) {
                                        rank = leaderboardRanks.get(leaderboardId);
                                    } else {
                                        rank = new LeaderboardRank();
                                        leaderboardRanks.put(leaderboard.getLeaderboardId(), rank);
                                    }
                                    rank.mRank = score.getRank ();
                                    rank.mScore = score.getRawScore();
                                }
                            }
                        }
                        // Released after every branch. The submission paths pass on only values
                        // that were already read.
                        scores.release();
                    }
                }
            };

    /**
     * After a successful submission, forces a reload of the single player-centered row so the new
     * rank reaches loadScoresCallback. A failed submission changes nothing here.
     */
    private ResultCallback<Leaderboards.SubmitScoreResult> submitScoreCallback =
            new ResultCallback<Leaderboards.SubmitScoreResult> () {
                @Override
                public void onResult (Leaderboards.SubmitScoreResult result) {
                    if (result.getStatus().isSuccess())
                    {
                        GoogleApiClient client = services.getClient();
                        if (client != null) {
                            PendingResult<Leaderboards.LoadScoresResult> r =
                                    Games.Leaderboards.loadPlayerCenteredScores(client, result.getScoreData().getLeaderboardId(), LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 1, true);
                            r.setResultCallback(loadScoresCallback);
                        }
                    }
                }
            };
}
