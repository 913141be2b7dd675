/*
 * Reads a map's text script and turns it into game state: hotspot rectangles, monsters, NPC actors
 * and event records, appended to the GameView's vectors. loadMap fetches the script, takes the map
 * name, then walks the "@phase...Start" blocks and passes each admitted block body to loadPhase.
 * loadPhase dispatches on "#" tag lines, building Bounds, Player and Actor objects or handing
 * event blocks to parseEventGroup, which builds one Vector record whose trailing items are
 * Commands made by parseAction. Values are found with chained indexOf calls: block fields end at
 * "\r\n", while monster and action fields end at "|".
 */
import java.util.Vector;

public final class MapScriptParser
{
	
	/**
	 * Set once in the constructor; parsing reads its player, completedTasks and state, and fills
	 * mapName, hotspots, monsters, actors and taskRecords.
	 */
	private GameView game;

	
	public MapScriptParser(GameView game)
	{
		this.game = game;
	}
	
	
	/**
	 * The resource path is built from the id, so id 12 reads "/maps/12jb.txt". Objects are only
	 * appended to the game's vectors, never cleared here.
	 */
	public final void loadMap(int id)
	{
		StringBuffer stringBuffer = new StringBuffer("/maps/");
		
		stringBuffer.append(id + "jb.txt");
		
		String str;
		// A missing or empty script returns before mapName is touched, so its previous
		// value stays.
		if ((str = GameView.canvas.readTextResource(stringBuffer.toString())) == null || str.equals(""))
			return;
		int index = 0;
		
		// The name runs from just after the first "=" following "@name" up to the next "\r\n".
		// index is left at the start of that value, so the phase scan continues from there.
		if ((index = str.indexOf("@name", index)) != -1 ) {
			index = str.indexOf("=", index) + 1;
		    this.game.mapName = str.substring(index, str.indexOf("\r\n", index));
		} 
		else
		{
		   // index is -1 here, and indexOf treats a negative start as 0, so the phase scan then
		   // starts at the beginning of the script.
		   this.game.mapName = null;
		}

		// Every scan loop in this class also stops as soon as GameCanvas.running is false.
		while (GameCanvas.running && 
				(index = str.indexOf("@phase", index)) != -1)
		{
			int from = index;
			// The key is the text between the first "e" after "@phase" and "Start". In
			// "@phaseAllStart" that "e" is the last letter of "phase", giving "All", and
			// "@phase3set2Start" gives "3set2".
			from = str.indexOf("e", from) + 1;
			String key = str.substring(from, str.indexOf("Start", from));

			if (key.equals("All"))
			{
				// The body starts one character past the "\r" of the header line and stops just
				// before "@phaseEnd". Setting index to to + 1 steps past that marker's "@", so the
				// next "@phase" search cannot match the end marker again.
				from = str.indexOf("\r\n", from) + 1;
				int to = str.indexOf("@phaseEnd", from);
				String phase = str.substring(from , to);
				
				loadPhase(phase);
				index = to + 1;

				// Each loaded phase reports progress of 10 only while GameView.state is 13.
				if (GameView.state == 13)
				{
					this.game.showProgress(10, false);
				}
			}
			else
			{
				// A key "<a>set<n>" names task a and the stage it must have. "3set2" gives a = 3
				// and index2 = 2, while "3setOver" leaves index2 at -1.
				int index1 = key.indexOf("set");
				// Keys other than "All" must contain "set"; otherwise index1 is -1 and substring
				// throws.
				int a = Integer.parseInt(key.substring(0, index1));
				int index2 = -1;
				if (!key.substring(index1 + 3, key.length()).equals("Over")) {
					index2 = Integer.parseInt(key.substring(index1 + 3, key.length()));
				}
				from = str.indexOf("\r\n", from) + 1;
				int to = str.indexOf("@phaseEnd", from);
				String phase = str.substring(from , to);
				// A guarded phase loads only in two cases: the suffix is "Over" and the task is
				// flagged, or the task is not flagged and its stage equals the number after
				// "set". Every other case skips past "@phaseEnd".
				if (((index2 != -1) || (!SpriteRegistry.tasks[a].enabled)) && (
						(SpriteRegistry.tasks[a].value != index2) || (
								SpriteRegistry.tasks[a].enabled))) {
					index = to + 1;
				}
				else {
					loadPhase(phase);
					if (GameView.state == 13)
						this.game.showProgress(10, false);
					index = to + 1;
				}
			}
		}
	}
	
	
	/**
	 * Each tag is the text after a "#" up to the next "\r\n". index is already past the "#", so an
	 * unknown tag is skipped and the search moves on to the next "#".
	 */
	private void loadPhase(String str2)
	{
		int index = 0;

		while (GameCanvas.running && (index = str2.indexOf(
				"#", index)) != -1) {
			index++;
			String str = str2.substring(index, str2.indexOf("\r\n", index));

			if (str.equals("rectArea"))
			{
				index = str2.indexOf("\r\n", index) + 1;
				// Each field is searched from the block start, so the @id, @x, @y, @width, @height
				// and @dir lines may come in any order. Each value runs from the "=" to its line
				// end.
				String string = str2.substring(index, str2.indexOf("@rectEnd", index));
				int id = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@id")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@id")) + 1)));
				int x = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@x")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@x")) + 1)));
				int y = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@y")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@y")) + 1)));
				int width = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@width")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@width")) + 1)));
				int height = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@height")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@height")) + 1)));
				int dir = Integer.parseInt(string.substring(string.indexOf("=", 
						string.indexOf("@dir")) + 1, string.indexOf("\r\n", 
						string.indexOf("=", string.indexOf("@dir")) + 1)));

				// The Bounds fields carry script values: left holds the id, right x, bottom y,
				// width and height as given, and top the dir. Code reading hotspots must use the
				// same mapping.
				Bounds hotspot = new Bounds();
				hotspot.left = id;
				hotspot.right = x;
				hotspot.bottom = y;
				hotspot.width = width;
				hotspot.height = height;
				hotspot.top = dir;
				this.game.hotspots.addElement(hotspot);

				// index is not moved past "@rectEnd", so the next "#" search runs through this
				// block's text.
				continue;

			}

			if (str.equals("rectEventS"))
			{
				index = str2.indexOf("\r\n", index) + 1;

				// Rect event blocks end at "rectEventE" and are passed with front 1. NPC event
				// blocks further down are passed with front 0.
				String str4 = str2.substring(index, str2.indexOf("rectEventE", index));

				parseEventGroup(str4, 1);

				continue;

			}

			if (str.equals("monster"))
			{
				index = str2.indexOf("\r\n", index);

				// Within a monster block, each entry's fields end at "|" and are read in the order
				// @id, @level, @x, @y, @dir, each search starting after the previous value. from
				// ends at the dir value, so the next "@id" search moves on to the following entry.
				String str5 = str2.substring(index, str2.indexOf("monsterEnd", index));
				int from = 0;
				int idPos;
				while (GameCanvas.running && 
						(idPos = str5.indexOf("@id", from)) != -1) {
					int idValue = str5.indexOf("=", idPos) + 1;
					int monsterId = Integer.parseInt(str5.substring(idValue, str5.indexOf("|", idValue)));
					int levelValue = str5.indexOf("=", str5.indexOf("@level", idValue)) + 1;
					// the level is parsed but not used
					Integer.parseInt(str5.substring(levelValue, str5.indexOf("|", levelValue)));
					int xValue = str5.indexOf("=", str5.indexOf("@x", levelValue)) + 1;
					int mapX = Integer.parseInt(str5.substring(xValue, str5.indexOf("|", xValue)));
					int yValue = str5.indexOf("=", str5.indexOf("@y", xValue)) + 1;
					int y = Integer.parseInt(str5.substring(yValue, str5.indexOf("|", yValue)));
					from = str5.indexOf("=", str5.indexOf("@dir", yValue)) + 1;
					int dir = Integer.parseInt(str5.substring(from, str5.indexOf("|", from)));

					// The monster's index is the vector size before adding, so monsters are
					// numbered 0, 1, 2 in script order. The player's current level is passed, not
					// a script value.
					Player monster = new Player(this.game, monsterId, this.game.monsters.size(), mapX, y, this.game.player.level);
					monster.setAnimation(dir, 0, -1);
					this.game.monsters.addElement(monster);
				}

				continue;

			}

			if (str.equals("npcState"))
			{
				index = str2.indexOf("\r\n", index) + 1;

				String str6 = str2.substring(index, str2.indexOf("@npcEnd", index));

				int _id = Integer.parseInt(str6.substring(str6.indexOf("=", str6.indexOf("@id", 0)) + 1, str6.indexOf("\r\n", str6.indexOf("=", str6.indexOf("@id", 0)) + 1)));
				int _type = 1;

				// Only a "@type" after the id value counts.
				int typePos;
				// @type is optional, and without it _type stays 1. typePos is then -1, which
				// indexOf treats as 0, so @x is searched from the block start.
				if ((typePos = str6.indexOf("@type", str6.indexOf("=", str6.indexOf("@id", 0)) + 1)) != -1) {
					typePos = str6.indexOf("=", typePos) + 1;
					_type = Integer.parseInt(str6.substring(typePos, str6.indexOf("\r\n", typePos)));
				}

				// x, y and dir are each searched after the previous value, so they must appear in
				// that order after @type, or after the block start when @type is absent.
				int mapX = Integer.parseInt(str6.substring(str6.indexOf("=", str6.indexOf("@x", typePos)) + 1, str6.indexOf("\r\n", str6.indexOf("=", str6.indexOf("@x", typePos)) + 1)));
				int y = Integer.parseInt(str6.substring(str6.indexOf("=", str6.indexOf("@y", str6.indexOf("=", str6.indexOf("@x", typePos)) + 1)) + 1, str6.indexOf("\r\n", str6.indexOf("=", str6.indexOf("@y", str6.indexOf("=", str6.indexOf("@x", typePos)) + 1)) + 1)));
				int dir = Integer.parseInt(str6.substring(str6.indexOf("=", str6.indexOf("@dir", str6.indexOf("=", str6.indexOf("@y", str6.indexOf("=", str6.indexOf("@x", typePos)) + 1)) + 1)) + 1, str6.indexOf("\r\n", str6.indexOf("=", str6.indexOf("@dir", str6.indexOf("=", str6.indexOf("@y", str6.indexOf("=", str6.indexOf("@x", typePos)) + 1)) + 1)) + 1)));

				// The actor's kind comes from TileSet.characters for the parsed id, narrowed to a
				// byte.
				Actor actor = new Actor(this.game, (byte)TileSet.characters[_id].type, _id, mapX, y, _type, 0);
				actor.setAnimation(dir, 0, -1);
				// Only the presence of "@walk" anywhere in the block matters; any value after it
				// is not read.
				if (str6.indexOf("@walk") != -1) {
					actor.moving = true;
				}
				
				this.game.actors.addElement(actor);

				continue;

			}

			if (str.equals("npcEventS"))
			{
				index = str2.indexOf("\r\n", index) + 1;
				String str7 = str2.substring(index, str2.indexOf("npcEventE", index));

				parseEventGroup(str7, 0);
			}
		}
	}

	
	private void parseEventGroup(String event, int front)
	{
		Vector	vector	= new Vector<Object>();
		vector.addElement(front + "");

		int from = 0;

		int beid = Integer.parseInt(event.substring(event.indexOf("=", event.indexOf("@id")) + 1, event.indexOf("\r\n", event.indexOf("=", event.indexOf("@id")) + 1)));
		vector.addElement(beid + "");

		from = event.indexOf("=", event.indexOf("@beid", event.indexOf("=", event.indexOf("@id")) + 1)) + 1;
		int _eid = Integer.parseInt(event.substring(from, event.indexOf("\r\n", from)));
		vector.addElement((_eid + ""));

		// An event whose pair of current map id and _eid is already in completedTasks is dropped
		// before anything is added to taskRecords.
		if (DrawUtil.containsPair(GameView.currentMapId, _eid, this.game.completedTasks)) {
			return;
		}

		// The condition needs front 2 and a first id other than 0 or 3. Its @type, @id and @count
		// values end at "|" and are stored in that order. Otherwise the flag is "1" when the event
		// has no "@auto" and "0" when it does.
		if ((front == 2) && (beid != 0) && (beid != 3))
		{
			int[] obj = new int[3];

			event.indexOf("@condition", from);

			from = event.indexOf("=", event.indexOf("@type")) + 1;
			obj[0] = Integer.parseInt(event.substring(from, event.indexOf("|", from)));
			from = event.indexOf("=", event.indexOf("@id", from)) + 1;
			obj[1] = Integer.parseInt(event.substring(from, event.indexOf("|", from)));
			from = event.indexOf("=", event.indexOf("@count")) + 1;
			obj[2] = Integer.parseInt(event.substring(from, event.indexOf("|", from)));

			vector.addElement(obj);
		} 
		else 
		{
			if (event.indexOf("@auto") == -1)
				vector.addElement("1");
			else {
				vector.addElement("0");
			}

		}


		// Each "@eid" line holds one action. Adding 5 skips "@eid" plus the character after it, so
		// "@eid=SPEAK|@man=2|@str=Hi|" yields "SPEAK|@man=2|@str=Hi|". from then sits inside that
		// line, so the next search finds the following line.
		while (GameCanvas.running && (from = event.indexOf("@eid", from)) != -1) {
			from += 5;
			String param = event.substring(from, event.indexOf("\r\n", from));

			// A STAGECHANGE action is preceded by an extra type 19 Command, the same code
			// EFFECTSCREEN uses. Its value is the random number rounded down to even, so 7 becomes
			// 6.
			if (param.indexOf("STAGECHANGE") != -1) {
				int randomNum = DrawUtil.randomInt(10);
				vector.addElement(new Command(randomNum - randomNum % 2, 19));
			}

			vector.addElement(parseAction(param));
		}

		this.game.taskRecords.addElement(vector);
	}

	
	/**
	 * The action name is the text before the first "|". Each branch reads its fields from "=" to
	 * the next "|". An unrecognised name returns null, and parseEventGroup still adds that null to
	 * the record.
	 */
	private Command parseAction(String action)
	{
		int from = 0;
		String attr = action.substring(0, action.indexOf("|"));
		Command command = null;
		if (attr.equals("STAGECHANGE"))
		{
			// These fields are searched from the start of the action, so their order within the
			// line does not matter.
			int newMapID = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@map")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@map")) + 1)));
			int x = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@x")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@x")) + 1)));
			int y = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@y")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@y")) + 1)));
			int direction = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@dir")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@dir")) + 1)));
			command = new Command(newMapID, x, y, direction, 0);
		}
		else if (attr.equals("RECEVENT"))
		{
			int eventID = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@beid")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@beid")) + 1)));
			int __mapID = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@map")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@map")) + 1)));
			command = new Command(eventID, __mapID, 25);
		}
		else if (attr.equals("SELEVENT"))
		{
			// @a gives the option count. Each option reads a @str and then a @beid, both searched
			// after the previous value, so with @a=2 the line must hold str, beid, str, beid in
			// that order. @a=0 gives empty arrays.
			int index1 = action.indexOf("=", action.indexOf("@a")) + 1;
			int spos = action.indexOf("|", index1);
			int			a	= Integer.parseInt(action.substring(index1, spos));
			String[]	strs	= new String[a];
			int[]		beids	= new int[a];
			for (int i = 0; i < a; i++) {
				index1 = action.indexOf("=", action
						.indexOf("@str", index1)) + 1;
				strs[i] = action.substring(index1, action.indexOf(
						"|", index1));
				index1 = action.indexOf("=", action
						.indexOf("@beid", index1)) + 1;
				spos = action.indexOf("|", index1);
				beids[i] = Integer.parseInt(action
						.substring(index1, spos));
			}
			Integer.parseInt(action
					.substring(index1, spos));
			command = new Command(strs, beids, 12);
		}
		else if (attr.equals("EFFECTSCREEN"))
		{
			// When "@a" is absent, speed stays -1.
			int aPos = action.indexOf("@a");
			int speed = -1;
			if (aPos != -1) {
				speed = Integer.parseInt(action.substring(action.indexOf(
						"=", aPos) + 1, action.indexOf("|", action.indexOf(
						"=", aPos) + 1)));
			}
			command = new Command(speed, 19);
		}
		else if (attr.equals("GETTASK"))
		{
			int taskID = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@taskID")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@taskID")) + 1)));

			command = new Command(taskID, 1);
		}
		else if (attr.equals("SETTASK"))
		{
			// @taskID and @stage are each searched from the start of the action.
			int index4 = action.indexOf("=", action.indexOf("@taskID")) + 1;
			int _taskID = Integer.parseInt(action.substring(index4, action.indexOf("|", index4)));
			index4 = action.indexOf("=", action.indexOf("@stage")) + 1;
			int __stage = Integer.parseInt(action.substring(index4, action.indexOf("|", index4)));
			command = new Command(_taskID, __stage, 3);
		}
		else if (attr.equals("CLEANHINT"))
		{
			int index5 = action.indexOf("=", action.indexOf("@type")) + 1;
			int type = Integer.parseInt(action.substring(index5, action.indexOf("|", index5)));
			command = new Command(type, 61);
		}
		else if (attr.equals("OVERTASK"))
		{
			int index6 = action.indexOf("=", action.indexOf("@taskID")) + 1;
			int __taskID = Integer.parseInt(action.substring(index6, action.indexOf("|", index6)));
			command = new Command(__taskID, 20);
		}
		else if (attr.equals("REINIT"))
		{
			command = new Command(2);
		}
		else if (attr.equals("SPEAK"))
		{
			int index7 = action.indexOf("=", action.indexOf("@man")) + 1;
			int manID = Integer.parseInt(action.substring(index7, action.indexOf("|", index7)));
			index7 = action.indexOf("=", action.indexOf("@str")) + 1;
			String text = action.substring(index7, action.indexOf("|", index7));
			command = new Command(text, manID, 4);
		}
		else if (attr.equals("SMS"))
		{
			int index8 = action.indexOf("=", action.indexOf("@costid")) + 1;
			int _costID = Integer.parseInt(action.substring(index8, action.indexOf("|", index8)));
			command = new Command(_costID, 45);
		}
		else if (attr.equals("DELEVENT")) {
			int _beid = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@beid")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@beid")) + 1)));
			int __curMapID = GameView.currentMapId;

			// "@map" is optional; without it the event is deleted from the current map id.
			if ((from = action.indexOf("@map")) != -1) {
				__curMapID = Integer.parseInt(action.substring(action.indexOf("=", from) + 1, action.indexOf("|", action.indexOf("=", from) + 1)));

			}

			command = new Command(_beid, __curMapID, 7);
		}
		else if (attr.equals("MOVESCREEN")) {
			int _x = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@x")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@x")) + 1)));
			int _y = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@y")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@y")) + 1)));

			// -1 means the screen centre and -99 the player's position, so a screen width of 240
			// gives x 120. Any other value is used as given.
			if (_x == -1)
				_x = GameView.canvas.screenWidth / 2;
			else if (_x == -99) {
				_x = this.game.player.x;
			}

			if (_y == -1)
				_y = GameView.canvas.screenHeight / 2;
			else if (_y == -99) {
				_y = this.game.player.y;
			}

			int speed = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@speed")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@speed")) + 1)));

			command = new Command(_x, _y, speed, 8);
		}
		else if (attr.equals("FOCUSSCREEN")) {
			int _monster = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@man")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@man")) + 1)));
			int _speed = Integer.parseInt(action.substring(action.indexOf("=", action.indexOf("@speed")) + 1, action.indexOf("|", action.indexOf("=", action.indexOf("@speed")) + 1)));
			command = new Command(_monster, _speed, 10);
		}
		else if (attr.equals("NPCMOVE")) {
			int _x = 0; int _y = 0; int _direction = 0; int _monster = 0;
			Vector vector = new Vector(3);

			int manPos;
			// Every "@man" group gives one move, with x, y and dir read in order after it. from
			// ends at the dir value, so the loop reaches the next group. The same -1 and -99
			// substitutions as MOVESCREEN apply per group.
			while (GameCanvas.running && (manPos = action.indexOf("@man", from)) != -1) {
				int manValue = action.indexOf("=", manPos) + 1;
				_monster = Integer.parseInt(action.substring(manValue, action.indexOf("|", manValue)));
				int xValue = action.indexOf("=", action.indexOf("@x", manValue)) + 1;
				_x = Integer.parseInt(action.substring(xValue, action.indexOf("|", xValue)));
				int yValue = action.indexOf("=", action.indexOf("@y", xValue)) + 1;
				_y = Integer.parseInt(action.substring(yValue, action.indexOf("|", yValue)));
				from = action.indexOf("=", action.indexOf("@dir", yValue)) + 1;
				_direction = Integer.parseInt(action.substring(from, action.indexOf("|", from)));

				if (_x == -1)
					_x = GameView.canvas.screenWidth / 2;
				else if (_x == -99) {
					_x = this.game.player.x;
				}

				if (_y == -1)
					_y = GameView.canvas.screenHeight / 2;
				else if (_y == -99) {
					_y = this.game.player.y;
				}

				vector.addElement(new int[] { _monster, _x, _y, _direction });
			}

			// Each row of the new int[n][4] is replaced by the stored {man, x, y, dir} array. With
			// no "@man" groups the array is empty.
			int[][] npcMoves = new int[vector.size()][4];
			for (int i = 0; i < npcMoves.length; i++) {
				npcMoves[i] = (int[])vector.elementAt(i);
			}
			command = new Command(npcMoves, 9);
		}
		else if (attr.equals("ISHAVELEVEL")) {
			int index9 = action.indexOf("=", action.indexOf("@level")) + 1;
			int _level = Integer.parseInt(action.substring(index9, action.indexOf("|", index9)));
			// The two @beid values are read in order after the level value: the first goes to
			// firstEID, the second to secondEID.
			index9 = action.indexOf("=", action.indexOf("@beid", index9)) + 1;
			int firstEID = Integer.parseInt(action.substring(index9, action.indexOf("|", index9)));
			index9 = action.indexOf("=", action.indexOf("@beid", index9)) + 1;
			int secondEID = Integer.parseInt(action.substring(index9, action.indexOf("|", index9)));
			command = new Command(firstEID, secondEID, _level, 56);
		} else if (attr.equals("ISSMS")) {
			// The yes id is the first @beid and the no id the next one; @costid is searched from
			// the start of the action.
			int index10 = action.indexOf("=", action.indexOf("@beid", 0)) + 1;
			int yesEID = Integer.parseInt(action.substring(index10, action.indexOf("|", index10)));
			index10 = action.indexOf("=", action.indexOf("@beid", index10)) + 1;
			int noEID = Integer.parseInt(action.substring(index10, action.indexOf("|", index10)));
			index10 = action.indexOf("=", action.indexOf("@costid")) + 1;
			int _costID = Integer.parseInt(action.substring(index10, action.indexOf("|", index10)));
			command = new Command(yesEID, noEID, _costID, 46);
		} else if (attr.equals("GAMEHINT")) {
			int index11 = action.indexOf("=", action.indexOf("@type")) + 1;
			int type = Integer.parseInt(action.substring(index11, action.indexOf("|", index11)));
			index11 = action.indexOf("=", action.indexOf("@str")) + 1;
			String __text = action.substring(index11, action.indexOf("|", index11));
			command = new Command(__text, type, 21);
		} else if (attr.equals("RELIVE")) {
			// RELIVE, GAMESTART and GAMEOVER read no fields and carry only their code.
			command = new Command(28);
		} else if (attr.equals("GAMESTART")) {
			command = new Command(39);
		} else if (attr.equals("GAMEOVER")) {
			command = new Command(42);
		}
		return command;
	}
}
