/*
 * Stores per-user integer scores keyed by object ID in three text files, one file per object type,
 * under the app's files directory. The constructor creates the user folder and one Stash per type,
 * each bound to its file. load reads the selected stashes into memory, and tag, untag, getScore
 * and hasScore then work on those in-memory maps. save writes every loaded stash back to its file.
 * Calls on a stash that load has not marked loaded are refused with a logged error.
 */
package com.selsadex.tools;

import android.app.Application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * Keeps the scores of a user's objects in stash files, one stash per object type.
 * Stashes are selected with bit flags (ANSWERS, ANSWER_COMMENTS, QUESTION_COMMENTS)
 * and map an object ID to its score.
 */
public final class ScoreManager
{
    /**
     * Each flag is a single bit whose position is the stash's array index: ANSWERS is bit 0,
     * ANSWER_COMMENTS bit 1 and QUESTION_COMMENTS bit 2.
     */
    public static final int ANSWERS = 0x01;               // 00000001
    // For object types.
    public static final int ANSWER_COMMENTS = 0x02;       // 00000010
    public static final int QUESTION_COMMENTS = 0x04;     // 00000100
    public static final int STASH_COUNT = 3;              // 00000011
    /**
     * Every bit but the sign bit is set. load and delete only test the low STASH_COUNT bits, so
     * this value selects all three stashes there.
     */
    public static final int ALL = 0x7FFFFFFF;             // 01111111 11111111 11111111 11111111
    /**
     * Per-user folder, files/sm/<uid>; the stash files live directly inside it.
     */
    private final File _root;
    private final Stash[] _stashes;
    /**
     * Bit mask of the stashes whose last load succeeded, using the same bit positions as the
     * flags. Every read and write method checks it.
     */
    private int _loadedStashes = 0;

    public ScoreManager(Application app, String uid)
    {
        _root = new File(app.getFilesDir().getAbsolutePath() + "/sm/" + uid);
        boolean exists = _root.exists();
        if (!exists && !_root.mkdirs())
            AiLog.e(this, "Unable to create directory for score manager.");
        // The stashes are built after the folder is made because each Stash constructor creates
        // its file inside _root.
        _stashes = new Stash[STASH_COUNT];
        _stashes[flagToIndex(ScoreManager.ANSWERS)] = new Stash("a");
        _stashes[flagToIndex(ScoreManager.ANSWER_COMMENTS)] = new Stash("ac");
        _stashes[flagToIndex(ScoreManager.QUESTION_COMMENTS)] = new Stash("qc");
    }

    /**
     * Returns the position of the lowest set bit. QUESTION_COMMENTS (0x04) shifts right twice and
     * gives 2, and 0 gives -1. With several bits set only the lowest counts, so ALL maps to 0.
     */
    private int flagToIndex(int flag)
    {
        int result;
        if (flag == 0) {
            result = -1;
        }
        else {
            result = 0;
            while (flag != 0 && (flag & 1) != 1) {
                flag >>= 1;
                ++result;
            }
        }
    	return result;
    }

    /**
     * A stash that is already loaded is not reread, so changes made in memory survive a second
     * load.
     */
    public void load(int stash)
    {
        if (stash == 0)
            AiLog.e(this, "Why call load if you want to load NOTHING?");
        else {
            AiLog.d(this, "Should load stashes " + Integer.toBinaryString(stash));
            int loaded = 0;
        	for (int i = 0; i < STASH_COUNT; ++i)
        		if ((1 << i & stash) != 0) {
        			AiLog.d(this, "Loading stash " + i);
        			_stashes[i].load();
        			if (_stashes[i]._loaded)
        				loaded |= 1 << i;
        		}
        	// The mask replaces the previous one rather than adding to it. After load(ANSWERS)
        	// then load(ANSWER_COMMENTS), only ANSWER_COMMENTS passes the loaded check in tag,
        	// untag, getScore and hasScore. A stash whose load failed is left out of it.
        	_loadedStashes = loaded;
        }
    }

    /**
     * Stash.save skips any stash that was never loaded, so those files keep their contents.
     */
    public void save()
    {
        for (Stash s : _stashes)
            s.save();
    }

    /**
     * Removes the selected stash files, then tries to remove the user folder. File.delete removes
     * only an empty directory, so the folder goes only once all three files are gone.
     */
    public void delete(int stash)
    {
        if (stash == 0)
            AiLog.e(this, "Why call delete if you want to delete NOTHING?");
        else {
            for (int i = 0; i < STASH_COUNT; ++i)
                if ((1 << i & stash) != 0) {
                    AiLog.d("Deleting stash " + i);
                    _stashes[i].delete();
                }
            if (!_root.delete())
                AiLog.e(this, "Unable to delete root folder.");
        }
    }

    public void tag(int stash, String tag, int trigger)
    {
    	// The check passes if any selected bit is loaded. The stash actually used is the one for
    	// the lowest selected bit.
    	if ((_loadedStashes & stash) == 0) {
            AiLog.e(this, "Stash must be loaded first.");
    	}
    	else {
    		AiLog.d("Tagging stash " + flagToIndex(stash) + " with ID " + tag);
    		_stashes[flagToIndex(stash)].tag(tag, trigger);
    	}
    }

    public void untag(int stash, String tag)
    {
    	if ((_loadedStashes & stash) == 0) {
            AiLog.e(this, "Stash must be loaded first.");
    	}
    	else {
    		AiLog.d("Untagging stash " + flagToIndex(stash) + " with ID " + tag);
    		_stashes[flagToIndex(stash)].untag(tag);
    	}
    }

    /**
     * Returns 0 when the stash is not loaded. When the stash is loaded but the ID has no entry,
     * the unboxing in Stash.getScore throws NullPointerException, so ask hasScore first.
     */
    public int getScore(int stash, String tag)
    {
        int result;
    	if ((_loadedStashes & stash) == 0) {
            AiLog.e(this, "Stash must be loaded first.");
            result = 0;
    	}
    	else
    		result = _stashes[flagToIndex(stash)].getScore(tag);
        return result;
    }

    public boolean hasScore(int stash, String tag)
    {
        boolean result;
    	if ((_loadedStashes & stash) == 0) {
            AiLog.e(this, "Stash must be loaded first.");
            result = false;
    	}
    	else
    		result = _stashes[flagToIndex(stash)].hasScore(tag);
        return result;
    }

    /**
     * Holds one object type's scores: a file under _root and, once loaded, a map from ID to score.
     * It is an inner class because it reads the outer _root.
     */
    private final class Stash
    {
        HashMap<String, Integer> _scores;
        boolean _loaded = false;
        File _file;

        Stash(String filename)
        {
            // If createNewFile throws, _file keeps its default null, the same as when creation is
            // refused.
            File f = new File(_root.getAbsolutePath() + '/' + filename);
            if (f.exists()) {
                _file = f;
            }
            else {
                try {
                    if (f.createNewFile()) {
                        _file = f;
                    }
                    else {
                        _file = null;
                        AiLog.e(this, "Unable to create directory for stash " + filename);
                    }
                    }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Each line is an ID and a score separated by whitespace, the format that save writes. A
         * fresh map replaces the old one before reading. _loaded turns true only if every line
         * parsed, so a line with a missing or non-numeric score leaves the stash unloaded, holding
         * whatever lines were read before it.
         */
        void load()
        {
            if (!_loaded) {
            	BufferedReader br = null;
            	try {
            		br = new BufferedReader(new FileReader(_file));
            		String line;
            		_scores = new HashMap<>(32);
            		while ((line = br.readLine()) != null) {
            		    String[] tokens = line.split("\\s+");
            		    _scores.put(tokens[0], Integer.parseInt(tokens[1]));
            		}
            		_loaded = true;
            	}
            	catch (Exception e) {
                    AiLog.e(this, e.getMessage());
            	}
            	finally {
            		if (br != null) {
            			try {
            				br.close();
            			}
            			catch (IOException ioe) {
                            AiLog.e(this, ioe.getMessage());
            			}
            		}
            	}
            }
        }

        void delete()
        {
            if (!_file.delete())
                AiLog.e(this, "Unable to delete stash file.");
        }

        int getScore(String tag)
        {
            return _scores.get(tag);
        }

        boolean hasScore(String tag)
        {
            return _scores.containsKey(tag);
        }

        void tag(String tag, int score)
        {
            _scores.put(tag, score);
        }

        void untag(String tag)
        {
            _scores.remove(tag);
        }

        void save()
        {
        	if (_loaded) {
        		BufferedWriter bw = null;
        		try {
        			// Opens the file in overwrite mode, so afterwards it holds exactly the map's
        			// entries, one "ID score" line each, in HashMap order.
        			bw = new BufferedWriter(new FileWriter(_file, false));
        			HashMap<String, Integer> scores = _scores;
                    Set<String> keys = scores.keySet();
                    for (String key : keys)
                        bw.write(key + " " + scores.get(key) + '\n');
        		}
        		catch (Exception e) {
                    AiLog.e(this, e.getMessage());
        		}
        		finally {
        			if (bw != null) {
        				try {
        					bw.close();
        				}
        				catch (IOException ioe) {
                            AiLog.e(this, ioe.getMessage());
        				}
        			}
        		}
        	}
        }
    }
}
