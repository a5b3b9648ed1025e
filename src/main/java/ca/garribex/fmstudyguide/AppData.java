/*
 * Holds the study guide's content and progress in one process-wide instance. init builds it,
 * loading each list from an XML asset and merging in completion or progress records from a private
 * save file, and getInstance hands that instance to callers. Every save file has the same layout:
 * an int version followed by fixed records, read until the stream has no bytes left. Each save
 * method rewrites its file in that layout from the in-memory list. Cases, Quick Pix and Rapid
 * Questions also feed a draw pool that nextRandomItem empties at random, first among uncompleted
 * items and then among all of them.
 */
package ca.garribex.fmstudyguide;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class AppData {
	/**
	 * Used for every save-file read and write and every asset load; each save method returns
	 * without writing while it is null.
	 */
	private Context context = null;
	private DownloadResultListener downloadListener = null;
	/**
	 * Page format parsed from the Format node of msk_list.xml by loadMskItems; it stays null when
	 * that node or the asset is missing.
	 */
	private HtmlPageBuilder mskFormat = null;
	private SettingsStore settings = null;								// Storage for program settings
	private CaseSorting caseList = null;									// List of Cases from XML and completion status
	private CaseSorting quickPixList = null;								// List of Quick Pix from XML and completion status
	private ArrayList<Question> rapidQuestions = null;					// List of Rapid Questions from XML and completion status
	private ArrayList<PodcastGroup> podcastGroups = null;				// List of Podcast Groups from XML and progress status
	private ArrayList<Topic> topics = null;								// List of Topics from XML and completion status
	private ArrayList<PageLink> guidelines = null;						// List of Guidelines from XML
	private ArrayList<Note> notes = null;								// List of Notes from File
	private ArrayList<MskItem> mskItems = null;							// List of MSK Cases from XML
	private ExamSet miniExam = null;								// Items to put in the MiniExam
	private Question currentItem = null;								// Currently selected item
	private ArrayList<Question> pendingItems = null;					// List of items yet to be shown, for Randomizer
	private boolean useRandomPool = true;								// True while only uncompleted items are drawn
	
	/**
	 * Set only by init; getInstance returns null until init has run, and a second init replaces
	 * the instance and reloads all data from disk.
	 */
	private static AppData instance = null;
	/**
	 * The load order matters: loadMiniExam resolves saved entries against the case, Quick Pix and
	 * rapid question lists, so those must be built first.
	 */
	private AppData(Context context) {
		this.context = context;
		downloadListener = new DownloadResultListener(context);
		settings = new SettingsStore(context,"settings");
		caseList = loadSaveList("save_case_list",1,"case_list.xml","cases/case_%03d.xml","Case #%d");
		quickPixList = loadSaveList("save_quick_pix",1,"quick_pix_list.xml","quick_pix/quick_pix_%03d.xml","Quick Pix #%d");
		loadRapidQuestions();
		loadPodcasts();
		loadTopics();
		loadGuidelines();
		loadNotes();
		loadMiniExam();
		loadMskItems();

		// rebuildPendingPool returns early on null and only adds to the list it finds, so an empty
		// list must exist here before it runs.
		pendingItems = new ArrayList<Question>();
		useRandomPool = true;
		rebuildPendingPool();
	}
	
	/**
	 * Rebuilds the mini exam from records of a one-byte kind code, an int item number and a flag.
	 * Each record is matched to the first Question of that kind with the same number. Records with
	 * no match, or of a kind other than the three below, are dropped. With no save file or a
	 * version other than 1, miniExam stays null.
	 */
	private void loadMiniExam() {
		String filename = "save_mini_exam";
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			if (version == 1) {
				miniExam = new ExamSet();
				int itemNumber;
                // These lookups run during construction after the lists are loaded; the local
                // rapidQuestions is a copy and hides the field.
                ArrayList<Question> cases = getCaseItemsAll();
                ArrayList<Question> quickPixes = getQuickPixItemsAll();
                ArrayList<Question> rapidQuestions = getRapidQuestions();
                ArrayList<Question> searchList;
                
				// available() reaching zero marks the end of the records; a record cut short
				// raises EOFException, which the IOException handler logs, and entries already
				// added are kept.
				while (ds.available() > 0) {
					ExamEntry.ItemKind kind = ExamEntry.ItemKind.fromCode(ds.readByte());
					itemNumber = ds.readInt();
					boolean flagged = ds.readBoolean();
					
					searchList = null;
					switch (kind) {
					case Case:
						searchList = cases;
						break;
					case QuickPix:
						searchList = quickPixes;
						break;
					case RapidQuestion:
						searchList = rapidQuestions;
						break;
					}
					
					if (searchList != null) {
						for (Question question : searchList) {
							if (question != null && question.getNumber() == itemNumber) {
								ExamEntry item = new ExamEntry(kind,question,flagged);
								miniExam.addEntry(item);
								break;
							}
						}
					}
				}
			}
			ds.close();
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		return;
	}
	
	/**
	 * Reads (int topic number, byte status) pairs into a map, then builds one Topic per Topic node
	 * of topic_list.xml, taking the status saved under its Index or Normal when none was saved.
	 * Nodes missing Index or Title are skipped. The last argument is the node's 1-based position,
	 * so the third Topic node gets 3 even if its Index is 10.
	 */
	private void loadTopics() {
		String filename = "save_topics";
		HashMap<Integer, Byte> map = new HashMap<Integer, Byte>();
		XmlNode node = null;
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			if (version == 1) {
				int key;
				byte value;
				// A later record with the same key overwrites an earlier one in the map.
				while (ds.available() > 0) {
					key = ds.readInt();
					value = ds.readByte();
					map.put(key, value);
				}
			}
			ds.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		topics = new ArrayList<Topic>();
		node = XmlNode.loadFromAssets("topic_list.xml",context);
		if (node != null) {
			XmlNode child, numNode, textNode;
			String strNumber;
			int num;
			int listCount = node.countChildren("Topic");
			for (int i = 0; i < listCount; i++) {
				child = node.getChild("Topic", i);
				if (child == null) continue;
				
				numNode = child.getChild("Index");
				strNumber = (numNode != null) ? numNode.getText() : null;
				textNode = child.getChild("Title");
				if (textNode == null || strNumber == null) continue;
				
				num = Integer.parseInt(strNumber);
				Topic.Status status = Topic.Status.Normal;
				if (map.containsKey(num)) status = Topic.Status.fromValue(map.get(num));
				Topic topic = new Topic(textNode.getText(),status,num,i + 1);
				topics.add(topic);
			}
		}
	}
	
	/**
	 * Each record is a long millisecond timestamp, the pearl and flagged booleans, an int byte
	 * length and that many UTF-8 bytes.
	 */
	private void loadNotes() {
		String filename = "save_notes";
		notes = new ArrayList<Note>();
		
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream dataStream = new DataInputStream(fs);
			
			int version = dataStream.readInt();
			if (version == 1) {
				long timestampInMs;
				boolean pearl, flagged;
				int bytes;
				byte[] data;
				
				while (dataStream.available() > 0) {
					timestampInMs = dataStream.readLong();
					pearl = dataStream.readBoolean();
					flagged = dataStream.readBoolean();
					String strText = null;
					bytes = dataStream.readInt();
					// The text is kept only when its length is between 1 and the bytes still
					// available and the read returns that many. Otherwise the note is dropped, but
					// the loop goes on with the next record.
					if (bytes > 0 && bytes <= dataStream.available()) {
						data = new byte[bytes];
						if (dataStream.read(data) == bytes) strText = new String(data,"UTF-8");
					}
					if (strText == null) continue;
					Note note = new Note();
					note.modified = new GregorianCalendar();
					note.modified.setTimeInMillis(timestampInMs);
					note.pearl = pearl;
					note.flagged = flagged;
					note.text = strText;
					// Adding through addNote puts notes in newest-first order whatever order the
					// file holds, and drops any note equal to one already listed.
					addNote(note);
				}
			}
			dataStream.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
	}
	
	/**
	 * Collects each podcast's saved values in a ValueStore keyed by podcast number, then hands the
	 * whole map to every PodcastGroup built from podcast_list.xml.
	 */
	private void loadPodcasts() {
		String filename = "save_podcasts";
		HashMap<Integer,ValueStore> values = new HashMap<Integer,ValueStore>();
		XmlNode node;
		try {
			// Try to read previously-saved podcast data
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			int podcastNumber;
			ValueStore valueStore;
			// Unlike the other loaders this accepts any version, and record length depends on it.
			// Version 1 has the int number and a State byte (5 bytes), version 2 adds
			// CurrentVersion (9 bytes), and version 3 reads an extra int stored as Progress before
			// that (13 bytes).
			while (ds.available() > 0) {
				valueStore = new ValueStore();
				podcastNumber = ds.readInt();
				if (version >= 1) valueStore.put("State",ds.readByte());
				if (version >= 3) valueStore.put("Progress",ds.readInt());
				if (version >= 2) valueStore.put("CurrentVersion",ds.readInt());
				values.put(podcastNumber, valueStore);
			}
			ds.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		
		podcastGroups = new ArrayList<PodcastGroup>();
		node = XmlNode.loadFromAssets("podcast_list.xml",context);
		if (node != null) {
			XmlNode child;
			int listCount = node.countChildren("PodcastGroup");
			for (int i = 0; i < listCount; i++) {
				child = node.getChild("PodcastGroup", i);
				if (child == null) continue;
				PodcastGroup group = new PodcastGroup(child,values);
				podcastGroups.add(group);
			}
		}
		
		// Reset the progress of podcasts whose audio file no longer exists
		File audioPath;
		for (PodcastGroup group : podcastGroups) {
			if (group == null) continue;
			for (Podcast podcast : group.getPodcasts()) {
				if (podcast == null) continue;
				String path = podcast.getAudioPath();
				if (path == null) continue;
				
				// Only podcasts with progress above 0 are checked; the audio path is resolved
				// inside the app's private files directory.
				if (podcast.getProgress() > 0) {
					audioPath = new File(context.getFilesDir(), path);
					if (!audioPath.exists()) podcast.setProgress(0);
				}
			}
		}
	}
	
	/**
	 * Merges saved (int number, byte status) pairs into the questions from rapid_questions.xml. A
	 * question with no saved entry gets status 0, and nodes without an Index are skipped.
	 */
	private void loadRapidQuestions() {
		// Load saved completion status
		String filename = "save_questions";
		HashMap<Integer, Byte> map = new HashMap<Integer, Byte>();
		XmlNode node = null;
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			if (version == 1) {
				int key;
				byte value;
				while (ds.available() > 0) {
					key = ds.readInt();
					value = ds.readByte();
					map.put(key, value);
				}
			}
			ds.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		
		rapidQuestions = new ArrayList<Question>();
		
		node = XmlNode.loadFromAssets("rapid_questions.xml",context);
		if (node != null) {
			XmlNode child, numNode;
			String strNumber;
			int num;
			
			// One Formatter writes into one StringBuilder for every title, so setLength(0) clears
			// the builder before each format; number 7 gives "Rapid Fire Question #7".
			final StringBuilder fmtBuilder = new StringBuilder();
			final Formatter fmt = new Formatter(fmtBuilder,Locale.CANADA);
			
			int listCount = node.countChildren("Question");
			for (int i = 0; i < listCount; i++) {
				child = node.getChild("Question", i);
				if (child == null) continue;
				
				numNode = child.getChild("Index");
				strNumber = (numNode != null) ? numNode.getText() : null;
				
				if (strNumber == null) continue;
				
				num = Integer.parseInt(strNumber);
				
				fmtBuilder.setLength(0);
				fmt.format("Rapid Fire Question #%d",num);

				byte status = (byte)0;
				if (map.containsKey(num)) status = map.get(num);
				QuestionAnswer rapid = new QuestionAnswer(child);
				// Questions keep their XML order in rapidQuestions, which getNextRapidQuestion
				// relies on.
				Question item = new Question(rapid,num,num,fmtBuilder.toString(),status);
				rapidQuestions.add(item);
			}
		}
	}
	
	/**
	 * While useRandomPool is true, adds each uncompleted case, Quick Pix and rapid question to
	 * pendingItems. If the list is still empty afterwards, because every item is completed or the
	 * random pool is off, pendingItems is replaced by the combined list of all items. With 3 items
	 * of which 2 are completed, the pool gets the one left; with all 3 completed, it gets all 3.
	 */
	private void rebuildPendingPool() {
		if (pendingItems == null) return;
		ArrayList<Question> allQuestions = new ArrayList<Question>();
		allQuestions.addAll(caseList.getCases());
		allQuestions.addAll(quickPixList.getCases());
		allQuestions.addAll(rapidQuestions);
		if (useRandomPool) {
			for (Question question : allQuestions) {
				if (!question.isCompleted()) pendingItems.add(question);
			}
		}
		if (pendingItems != null && pendingItems.size() <= 0) pendingItems = allQuestions;
	}
	
	/**
	 * Reads (int number, byte status) pairs written by writeItemList and passes them to
	 * CaseSorting with the list asset, per-item path format and title format. A version different
	 * from expectedVersion leaves the map empty, so no saved status is passed on.
	 */
	private CaseSorting loadSaveList(String filename, int expectedVersion, String listFile, String pathFormat, String titleFormat) {
		HashMap<Integer,Byte> progress = new HashMap<Integer,Byte>();
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return null;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			if (version == expectedVersion) {
				int questionNumber;
				byte status;
				while (ds.available() > 0) {
					questionNumber = ds.readInt();
					status = ds.readByte();
					progress.put(questionNumber,status);
				}
			}
			ds.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		
		return new CaseSorting(context,listFile,pathFormat,titleFormat,progress);
	}
	
	public static void init(Context context) {
		instance = new AppData(context);
	}
	
	public static AppData getInstance() {
		return instance;
	}
	
	/**
	 * Builds one PageLink per Guideline node of guidelines.xml, in document order; there is no
	 * save file to merge here.
	 */
	private void loadGuidelines() {
		XmlNode node;
		guidelines = new ArrayList<PageLink>();
		node = XmlNode.loadFromAssets("guidelines.xml", context);
		if (node != null) {
			XmlNode child;
			int listCount = node.countChildren("Guideline");
			for (int i = 0; i < listCount; i++) {
				child = node.getChild("Guideline", i);
				if (child == null) continue;
				
				PageLink item = new PageLink(child);
				guidelines.add(item);
			}
		}
	}
	
	/**
	 * Reads (int index, int best score) pairs, then builds an MskItem for each MSK node of
	 * msk_list.xml whose case file loads.
	 */
	private void loadMskItems() {
		String filename = "save_msk_cases";
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		XmlNode node = null;
		try {
			FileInputStream fs = context.openFileInput(filename);
			if (fs == null) return;
			DataInputStream ds = new DataInputStream(fs);
			
			int version = ds.readInt();
			if (version == 1) {
				int index, bestScore;
				while (ds.available() > 0) {
					index = ds.readInt();
					bestScore = ds.readInt();
					map.put(index, bestScore);
				}
			}
			ds.close();
		} catch (FileNotFoundException e) {
			// Don't need progress saved, list will be empty
		} catch (IOException e) {
			Log.e("StudyGuide","Error reading save file: " + filename);
		}
		
		mskItems = new ArrayList<MskItem>();
		
		node = XmlNode.loadFromAssets("msk_list.xml",context);
		if (node != null) {
			MskItem item;
			XmlNode child;
			int listCount;
			int bestScore, index;
			XmlNode indexNode, jointNode, timingNode, ageNode;
			MskItem.BodySite jointOption;
			MskItem.Acuity timingOption;
			MskItem.AgeGroup ageOption;
			String filePath;
			
			child = node.getChild("Format");
			if (child != null) mskFormat = new HtmlPageBuilder(child);
			
			final StringBuilder fmtBuilder = new StringBuilder();
			final Formatter fmt = new Formatter(fmtBuilder,Locale.CANADA);
			
			listCount = node.countChildren("MSK");
			for (int i = 0; i < listCount; i++) {
				child = node.getChild("MSK", i);
				if (child == null) continue;
				
				index = 0;
				jointOption = MskItem.BodySite.Unknown;
				timingOption = MskItem.Acuity.Unknown;
				ageOption = MskItem.AgeGroup.Unknown;
				
				indexNode = child.getChild("Index");
				// A missing Index leaves index 0, and Joint, Timing and Age default to Unknown;
				// each value that is present is parsed as a byte code.
				if (indexNode != null && indexNode.getText() != null) index = Integer.parseInt(indexNode.getText());
				
				jointNode = child.getChild("Joint");
				if (jointNode != null && jointNode.getText() != null) jointOption = MskItem.BodySite.fromValue(Byte.parseByte(jointNode.getText()));
				
				timingNode = child.getChild("Timing");
				if (timingNode != null && timingNode.getText() != null) timingOption = MskItem.Acuity.fromValue(Byte.parseByte(timingNode.getText()));
				
				ageNode = child.getChild("Age");
				if (ageNode != null && ageNode.getText() != null) ageOption = MskItem.AgeGroup.fromValue(Byte.parseByte(ageNode.getText()));
				
				fmtBuilder.setLength(0);
				// %03d pads to three digits: index 5 gives msk/msk_005.xml, and index 123 gives
				// msk/msk_123.xml.
				fmt.format("msk/msk_%03d.xml",index);
				filePath = fmtBuilder.toString();
				
				// Integer.MIN_VALUE is the best score used when no saved score exists for this
				// index.
				bestScore = Integer.MIN_VALUE;
				if (map.containsKey(index)) bestScore = map.get(index);
				
				XmlNode doc = XmlNode.loadFromAssets(filePath,context);
				// A node whose case file can't be loaded is dropped, so mskItems can hold fewer
				// items than there are MSK nodes.
				if (doc == null) continue;
				item = new MskItem(doc,index,jointOption,timingOption,ageOption,bestScore);
				mskItems.add(item);
			}
		}
	}
	
	public Question getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * Finds the question by identity (==), not equals, and returns the one after it in XML order.
	 * The loop stops one short of the end, so the last question, or an object not in the list,
	 * gives null.
	 */
	public Question getNextRapidQuestion(Question question) {
		if (rapidQuestions == null || question == null) return null;
		for (int i = 0; i < (rapidQuestions.size()-1); i++) {
			if (rapidQuestions.get(i) == question) {
				return rapidQuestions.get(i+1);
			}
		}
		return null;
	}
	
	public ArrayList<Question> getCaseItems(CaseSorting.SortMode sort) {
		return (caseList != null) ? caseList.sortedCases(sort) : null;
	}
	
	/**
	 * Replacing the exam saves it at once; see saveMiniExam for when nothing is written.
	 */
	public void setMiniExam(ExamSet miniExam) {
		this.miniExam = miniExam;
		saveMiniExam();
	}
	
	/**
	 * Keeps notes newest first: the new note goes before the first note modified earlier than it,
	 * before a null entry, or at the end. With times 300, 200, 100, a note at 250 lands at index
	 * 1, and a note whose time equals an existing one goes after it. Null notes and notes already
	 * contained (by equals) are ignored.
	 */
	public void addNote(Note note) {
		if (note == null || notes == null || notes.contains(note)) return;
		
		int n = 0;
		while (n < notes.size()) {
			Note item = notes.get(n);
			if (item == null) break;
			if (item.modified.getTimeInMillis() < note.modified.getTimeInMillis()) break;
			n++;
		}
		notes.add(n,note);
	}
	
	public ExamSet getMiniExam() {
		return miniExam;
	}
	
	public ArrayList<Question> getQuickPixItems(CaseSorting.SortMode sort) {
		return (quickPixList != null) ? quickPixList.sortedCases(sort) : null;
	}
	
	public void setCurrentItem(Question item) {
		currentItem = item;
	}
	
	/**
	 * Removes only the first note equal to the given one.
	 */
	public void removeNote(Note note) {
		if (note == null || notes == null || !notes.contains(note)) return;
		notes.remove(note);
	}
	
	/**
	 * Guidelines, topics, notes and rapid questions are handed out as new lists, so callers can
	 * reorder or trim them without changing this object; the items inside are shared.
	 */
	public ArrayList<PageLink> getGuidelines() {
		return (guidelines == null) ? null : new ArrayList<PageLink>(guidelines);
	}
	
	/**
	 * The MSK and podcast lists are returned as the live fields, so changes made by callers are
	 * what saveMskCases and savePodcasts write.
	 */
	public ArrayList<MskItem> getMskItems() {
		return mskItems;
	}
	
	public HtmlPageBuilder getPageBuilder() {
		return mskFormat;
	}
	
	public ArrayList<Topic> getTopics() {
		return (topics == null) ? null : new ArrayList<Topic>(topics);
	}
	
	public ArrayList<Note> getNotes() {
		return (notes == null) ? null : new ArrayList<Note>(notes);
	}
	
	public int getNoteCount() {
		return (notes != null) ? notes.size() : 0;
	}
	
	public ArrayList<PodcastGroup> getPodcasts() {
		return podcastGroups;
	}
	
	/**
	 * Draws without repeats. Each call drops completed or null items from the pool, then removes
	 * and returns a random one. When no uncompleted items are left, the random pool is switched
	 * off and the pool is refilled with every item, so later calls cycle through all items and
	 * refill again each time the pool runs dry. Returns null only when there are no items at all
	 * or pendingItems is null.
	 */
	public Question nextRandomItem() {
		// Get next unique item in random order
		if (pendingItems == null) return null;
		
		if (useRandomPool && pendingItems.size() > 0) {
			ArrayList<Question> tmp = new ArrayList<Question>(pendingItems.size());
			for (Question item : pendingItems) {
				if (item == null || item.isCompleted()) continue;
				tmp.add(item);
			}
			pendingItems = tmp;
		}
		if (pendingItems.size() <= 0) {
			// Nothing in this class sets useRandomPool back to true, so once it is cleared,
			// completed items stay in every later pool.
			useRandomPool = false;
			rebuildPendingPool();
		}
		if (pendingItems.size() > 0) {
			// nextInt(size) gives an index from 0 to size-1, and removing that item keeps it from
			// being drawn again until the next refill.
			int index = AppUtils.getRandom().nextInt(pendingItems.size());
			return pendingItems.remove(index);
		}
		return null;
	}
	
	public ArrayList<Question> getRapidQuestions() {
		return (rapidQuestions == null) ? null : new ArrayList<Question>(rapidQuestions);
	}
	
	public SettingsStore getSettings() {
		return settings;
	}
	
	public DownloadResultListener getDownloadListener() {
		return downloadListener;
	}

	public ArrayList<Question> getCaseItemsAll() {
		return (caseList != null) ? caseList.getCases() : null;
	}
	
	public ArrayList<Question> getQuickPixItemsAll() {
		return (quickPixList != null) ? quickPixList.getCases() : null;
	}
	
	/**
	 * Writes the version, then one (int number, byte status) pair per non-null item, which is the
	 * layout loadSaveList reads back. MODE_PRIVATE replaces any earlier contents of the file.
	 */
	private void writeItemList(ArrayList<Question> itemList, String filename, int version) {
		if (itemList == null || context == null) return;
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			ds.writeInt(version);
			
			for (Question question : itemList) {
				if (question == null) continue;
				ds.writeInt(question.getNumber());
				ds.writeByte(question.getStatus());
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			// Closes the file after a write error too.
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Both lists use version 1, the expectedVersion the constructor passes to loadSaveList.
	 */
	public void saveCaseList() {
		if (caseList != null) writeItemList(caseList.getCases(),"save_case_list",1);
	}

	public void saveQuickPix() {
		if (quickPixList != null) writeItemList(quickPixList.getCases(),"save_quick_pix",1);
	}

	/**
	 * Uses the same pair layout as writeItemList; loadRapidQuestions reads it back and accepts
	 * only version 1.
	 */
	public void saveRapidQuestions() {
		if (rapidQuestions == null || context == null) return;
		String filename = "save_questions";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 1;
			ds.writeInt(version);
			
			for (Question item : rapidQuestions) {
				if (item == null) continue;
				ds.writeInt(item.getNumber());
				ds.writeByte(item.getStatus());
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Writes version 3 with one 13-byte record per podcast: the index, the state code, the
	 * progress bits and the progress. This is the record length loadPodcasts reads for that
	 * version.
	 */
	public void savePodcasts() {
		if (podcastGroups == null || context == null) return;
		String filename = "save_podcasts";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 3;
			ds.writeInt(version);
			
			for (PodcastGroup podcastGroup : podcastGroups) {
				if (podcastGroup == null) continue;
				
				for (Podcast podcast : podcastGroup.getPodcasts()) {
					ds.writeInt(podcast.getIndex());
					ds.writeByte(podcast.getState().getCode());
					ds.writeInt(podcast.getProgressBits());
					ds.writeInt(podcast.getProgress());
				}
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Notes with null or empty text are skipped, which keeps every written length above 0 as
	 * loadNotes requires. The byte length is written, not the character count: "é" is 1 char but 2
	 * UTF-8 bytes.
	 */
	public void saveNotes() {
		if (notes == null || context == null) return;
		String filename = "save_notes";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 1;
			ds.writeInt(version);
			
			for (Note note : notes) {
				if (note == null || note.text == null || note.text.length() <= 0) continue;
				ds.writeLong(note.modified.getTimeInMillis());
				ds.writeBoolean(note.pearl);
				ds.writeBoolean(note.flagged);
				byte[] data = note.text.getBytes("UTF-8");
				ds.writeInt(data.length);
				ds.write(data);
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Writes (int number, byte status value) pairs that loadTopics reads into its map and looks up
	 * by each Topic node's Index.
	 */
	public void saveTopics() {
		if (topics == null || context == null) return;
		String filename = "save_topics";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 1;
			ds.writeInt(version);
			
			for (Topic topic : topics) {
				if (topic == null) continue;
				ds.writeInt(topic.getNumber());
				ds.writeByte(topic.getStatus().getValue());
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Writes a one-byte kind code, the item number and the flag for each entry, matching
	 * loadMiniExam. A null or empty exam returns before the file is opened, so any earlier save
	 * file stays as it was.
	 */
	public void saveMiniExam() {
		if (miniExam == null) return;
		if (context == null) return;
		
		ArrayList<ExamEntry> items = miniExam.getEntries();
		if (items == null || items.size() <= 0) return;
		String filename = "save_mini_exam";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 1;
			ds.writeInt(version);
			
			for (ExamEntry item : items) {
				if (item == null || item.getItem() == null) continue;
				ds.writeByte(item.getKind().getCode());
				ds.writeInt(item.getItem().getNumber());
				ds.writeBoolean(item.isFlagged());
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
	
	/**
	 * Writes (int case number, int best score) pairs for loadMskItems. An empty list returns
	 * before the file is opened, leaving any earlier file in place.
	 */
	public void saveMskCases() {
		if (mskItems == null || context == null) return;
		if (mskItems.size() <= 0) return;
		
		String filename = "save_msk_cases";
		FileOutputStream fs = null;
		DataOutputStream ds;
		try {
			fs = context.openFileOutput(filename,Context.MODE_PRIVATE);
			if (fs == null) return;
			ds = new DataOutputStream(fs);
			
			int version = 1;
			ds.writeInt(version);
			
			for (MskItem item : mskItems) {
				if (item == null) continue;
				ds.writeInt(item.getCaseNumber());
				ds.writeInt(item.getBestScore());
			}
			
			ds.close();
			fs.close();
		} catch (FileNotFoundException e) {
			Log.e("StudyGuide","Unable to create output stream for file: " + filename);
		} catch (IOException e) {
			Log.e("StudyGuide","Error writing to save file: " + filename);
		} finally {
			AppUtils.closeQuietly(fs);
		}
	}
}
