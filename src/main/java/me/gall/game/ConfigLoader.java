/*
 * Converts between the game's JSON data and its static tables, in both directions. Incoming text
 * enters through parseConfig, which walks objects and arrays recursively with parseObject and
 * loadNestedJson and lowers a depth counter at each nesting level. Each object or array is handed
 * with its key, depth and position to dispatchObject or dispatchTable, which route it to a loader
 * that writes into static arrays; scalar values go to loadSetting. Some loaders depend on earlier
 * ones: allocTables and allocBattleTables size the arrays that loadMetaRow, loadTargets and
 * loadSlotRows fill later. Outgoing text is built by concatenation in encodeUnit, equipGroup and
 * equipsJson, with bare keys and single-quoted strings.
 */
package me.gall.game;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigLoader extends GameCanvas
{

    /**
     * The comma separates this unit from the next one. It is left off for the last actor, where
     * actionIndex == actionCount - 1.
     */
    public static String encodeUnit(CommandNode node)
    {
        String str = "";
        str = str + wrapBraces(unitFields(node));
        
        // With actionCount 3, indices 0 and 1 get a trailing comma and index 2 does not; with a
        // single action no comma is written at all.
        if (actionCount > 1 && node.actionIndex < actionCount - 1)
        {
            str = str + ",";
        }
        
        return str;
    }

    /**
     * Builds the comma-separated key:value body for one action. Round-wide values come from slot 0
     * of the current round's data table, and the per-action counters are read at node.actionIndex,
     * so every action array needs an entry for that index. currentRound counts from 1, so round 1
     * reads dataTable[0].
     */
    private static String unitFields(CommandNode node)
    {
        String str = "";
        str = str + keyPrefix("ac") + dataTable[currentRound - 1][0][0] + ",";
        str = str + keyPrefix("am") + actionCount + ",";
        
        // A unit is encoded as (stats[65] + 1) * 10 + stats[80]; for example stats[65] = 1 and
        // stats[80] = 3 give 23. The two parts stay distinct only while stats[80] is between 0 and
        // 9.
        int code = units[node.actor].stats[65] + 1;
        code *= 10;
        code += units[node.actor].stats[80];
        
        str = str + keyPrefix("ak") + code + ",";
        
        // The target is the unit whose index is held in node.data[0], encoded the same way as the
        // actor.
        code = units[node.data[0]].stats[65] + 1;
        code *= 10;
        code += units[node.data[0]].stats[80];
        
        str = str + keyPrefix("tg") + code + ",";
        str = str + keyPrefix("sk") + dataTable[currentRound - 1][0][4] + ",";
        // Each per-action counter comes from its own parallel array, all indexed by the same
        // actionIndex.
        str = str + keyPrefix("ht") + actionHits[node.actionIndex] + ",";
        str = str + keyPrefix("dm") + actionDamage[node.actionIndex] + ",";
        str = str + keyPrefix("gd") + actionBlocked[node.actionIndex] + ",";
        str = str + keyPrefix("ct") + actionDoubled[node.actionIndex] + ",";
        str = str + keyPrefix("cn") + actionCounters[node.actionIndex] + ",";
        str = str + keyPrefix("ab") + actionLifeStolen[node.actionIndex] + ",";
        str = str + keyPrefix("rf") + actionReflected[node.actionIndex] + ",";
        str = str + keyPrefix("co") + actionChains[node.actionIndex] + ",";
        str = str + keyPrefix("cb") + actionPushes[node.actionIndex];
        
        return str;
    }

    /**
     * Writes tag:[...] with the group number of every node after the head of the chain, for
     * example as:[3,7].
     */
    private static String chainEntry(String tag, TalentNode chain)
    {
        String str = keyPrefix(tag);
        str = str + wrapBrackets(chainValues(chain));
        return str;
    }

    /**
     * Produces {a:[...],b:[grade]}: the a list holds one braced record per sprite that has stats,
     * and grade is inserted inside brackets exactly as given.
     */
    public static String equipGroup(String grade, Sprite[] list)
    {
        String str = "";
        str = str + keyPrefix("a") + wrapBrackets(listEquips(list)) + ",";
        str = str + keyPrefix("b") + wrapBrackets(grade);
        
        str = wrapBraces(str);
        return str;
    }

    /**
     * Wraps the record built by equipFields in braces; array[0] supplies the main record and the
     * other sprites feed its pt list.
     */
    public static String equipsJson(Sprite[] array)
    {
        String str = "";
        str = str + wrapBraces(equipFields(array));
        return str;
    }

    /**
     * Fills statusEvents[depth][lane] with one row per entry of the JSON array named by tag. A row
     * that is absent from the JSON, or is not an array, becomes all -1. A row given as an array
     * overwrites only its first cells, so cells past a shorter array keep their earlier values,
     * and an array longer than the table row throws ArrayIndexOutOfBoundsException.
     */
    private static void loadMapCells(int depth, int lane, JSONObject obj, String tag) throws JSONException
    {
        JSONArray outer = obj.getJSONArray(tag);
        
        for (int i1 = 0; i1 < statusEvents[depth][lane].length; i1++)
        {
            if (outer.optJSONArray(i1) != null)
            {
                JSONArray inner = outer.getJSONArray(i1);
                
                for (int i2 = 0; i2 < inner.length(); i2++)
                {
                    // hashCode() turns the JSON value into an int: for an Integer it is the number
                    // itself, so [4,9] stores 4 and 9, while other value types store their hash.
                    statusEvents[depth][lane][i1][i2] = inner.get(i2).hashCode();
                }
            }
            else
            {
                for (int i2 = 0; i2 < statusEvents[depth][lane][i1].length; i2++)
                {
                    statusEvents[depth][lane][i1][i2] = -1;
                }
            }
        }
    }

    /**
     * Sets endedStatuses[layer] from the JSON list named by tag and pads it with -1. With 10
     * slots, [4,7] becomes 4,7 followed by eight -1 values, and an empty list gives all -1.
     * Entries past the table length are ignored.
     */
    private static void loadLevelList(int layer, JSONObject obj, String tag) throws JSONException
    {
        JSONArray arr = obj.getJSONArray(tag);
        
        if (arr.length() <= 0)
        {
            for (int i = 0; i < endedStatuses[layer].length; i++)
            {
                endedStatuses[layer][i] = -1;
            }
        }
        else
        {
            for (int i = 0; i < endedStatuses[layer].length; i++)
            {
                if (i < arr.length())
                {
                    endedStatuses[layer][i] = arr.get(i).hashCode();
                }
                else
                {
                    endedStatuses[layer][i] = -1;
                }
            }
        }
    }

    /**
     * Routes an array found under key tag, at depth layer and at position row in its parent, to
     * the loader for that pairing; pairings not listed are ignored, and the caller still descends
     * into the array afterwards. For example, with parseConfig called at layer 0, a top-level "b"
     * array sizes the battle tables here at layer 0, and each array inside it comes back at layer
     * -1, with its position as row, to be read as one slot table.
     */
    private static void dispatchTable(String tag, String sub, JSONArray arr, int layer, int row) throws JSONException
    {
        if (tag.equals("b"))
        {
            switch (layer)
            {
                case -1:
                    // the row index selects the slot table, the layer is passed along unused
                    loadSlotRows(tag, arr, row, layer);
                    break;
                case 0:
                    allocBattleTables(arr);
                    break;
            }
        }
        else if (tag.equals("c"))
        {
            switch (layer)
            {
                case 0:
                    // An empty "c" array leaves the previous piece tables in place instead of
                    // reallocating them to size zero.
                    if (arr.length() > 0)
                    {
                        allocTables(arr);
                    }
                    break;
            }
        }
        else if (tag.equals("a"))
        {
            switch (layer)
            {
                // sub names the record key (as, ps or eq) only when the call comes from
                // loadBlockRecord or loadFieldRecord; the generic walk passes an empty sub, and
                // loadPropList writes nothing for it.
                case -1:
                    loadPropList(sub, arr, row);
                    break;
                case -2:
                    loadPropList(sub, arr, row);
                    break;
                case -3:
                    loadPropList(sub, arr, row);
                    break;
            }
        }
        else if (tag.equals("o"))
        {
            switch (layer)
            {
                case -1:
                    // At layer -1 under "o", each inner array of a top-level "o" array is read as
                    // a flag and label pair at its position.
                    loadPair(arr, row);
                    break;
            }
        }
        else if (tag.equals("obj"))
        {
            switch (layer)
            {
                case 0:
                    // Top-level "obj" and "h" arrays are both read element by element as field
                    // records one layer deeper.
                    loadRecordsC(arr, layer, row);
                    break;
            }
        }
        else if (tag.equals("h"))
        {
            switch (layer)
            {
                case 0:
                    loadRecordsC(arr, layer, row);
                    break;
            }
        }
        else if (tag.equals("im"))
        {
            switch (layer)
            {
                case -2:
                    // Layer -2 under "im" is an array inside one element object of a "c" array;
                    // loadMetaRow has already run for that object, so pieceRow names its row.
                    loadTargets(arr);
                    break;
            }
        }
        else if (tag.equals("k"))
        {
            switch (layer)
            {
                case 0:
                    loadCfRows(arr, layer, row);
                    break;
            }
        }
        else if (tag.equals("s"))
        {
            switch (layer)
            {
                case 0:
                    loadMessages(arr, layer, row);
                    break;
            }
        }
    }

    /**
     * Fills one row of the table chosen by sub: as goes to actionTable, ps to unitPassives and eq
     * to unitWeapons, and any other sub writes nothing. Each row is reset to -1 first, so values
     * from an earlier load do not linger past the end of the new list.
     */
    private static void loadPropList(String sub, JSONArray arr, int row) throws JSONException
    {
        if (sub.equals("as"))
        {
            for (int i = 0; i < actionTable[row].length; i++)
            {
                actionTable[row][i] = -1;
            }
            
            for (int j = 0; j < arr.length(); j++)
            {
                actionTable[row][j] = arr.get(j).hashCode();
            }
        }
        else if (sub.equals("ps"))
        {
            for (int i = 0; i < unitPassives[row].length; i++)
            {
                unitPassives[row][i] = -1;
            }
            
            for (int j = 0; j < arr.length(); j++)
            {
                unitPassives[row][j] = arr.get(j).hashCode();
            }
        }
        else if (sub.equals("eq"))
        {
            for (int i = 0; i < unitWeapons[row].length; i++)
            {
                unitWeapons[row][i] = -1;
            }
            
            // Each eq entry is itself an array, and only its first element is kept: [[12,3],5,[]]
            // gives 12, -1, -1, because an entry that is not an array, or is empty, leaves the
            // reset -1.
            for (int j = 0; j < arr.length(); j++)
            {
                if (arr.optJSONArray(j) != null)
                {
                    JSONArray inner = arr.getJSONArray(j);
                    
                    if (inner.length() > 0)
                    {
                        unitWeapons[row][j] = inner.get(0).hashCode();
                    }
                }
            }
        }
    }

    /**
     * At most 10 entries are read. Slots past the end of the array have every stat reset to 0, so
     * no values from an earlier load remain. The "ba", "nf" and "bf" keys go to their own loaders,
     * and any other key is stored at the column where it appears in actionKeys. Keys not found in
     * actionKeys are dropped.
     */
    private static void loadSlotRows(String tag, JSONArray arr, int layer, int row) throws JSONException
    {
        // Marks the slot at loadingRound before loading. loadingRound advances once per call, so the next
        // call marks the next slot.
        dataBytes[loadingRound] = 42;
        
        // Exactly 10 slots are visited, which matches the 10 slots per table that
        // allocBattleTables allocates.
        for (int i = 0; i < 10; i++)
        {
            if (i < arr.length())
            {
                // Each slot entry must be an object. Any other value makes getJSONObject throw
                // JSONException, which ends the whole walk at the catch in parseConfig.
                JSONObject obj = arr.getJSONObject(i);
                Iterator<String> it = obj.keys();
                
                while (it.hasNext())
                {
                    String key = it.next();
                    
                    if (key.equals("ba"))
                    {
                        loadMapCells(layer, i, obj, key);
                    }
                    else if (key.equals("nf"))
                    {
                        // nf and bf fill tables indexed only by the table, not by the slot, so
                        // when several slots carry them the slot read last decides the result; ba
                        // is stored per slot.
                        loadLevelList(layer, obj, key);
                    }
                    else if (key.equals("bf"))
                    {
                        loadRankTable(layer, obj, key);
                    }
                    else
                    {
                        Object value = obj.get(key);
                        
                        // A value's column is the position of its key in actionKeys, so dataTable
                        // columns follow that key order.
                        for (int j = 0; j < actionKeys.length; j++)
                        {
                            if (key.equals(actionKeys[j]))
                            {
                                dataTable[layer][i][j] = value.hashCode();
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                for (int k = 0; k < actionKeys.length; k++)
                {
                    dataTable[layer][i][k] = 0;
                }
            }
        }
        
        loadingRound++;
    }

    /**
     * Reads one flat record at row. id and na go to the text arrays, and any other key listed in
     * attrKeysB is stored in afterUnits at its attrKeysB position. as, ps, eq and unknown keys are
     * dropped, and columns whose keys are missing keep their old values.
     */
    private static void loadIdNames(String sub, JSONObject obj, int row) throws JSONException
    {
        Iterator<String> it = obj.keys();
        
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            if (!key.equals("as") && !key.equals("ps") && !key.equals("eq"))
            {
                for (int i = 0; i < attrKeysB.length; i++)
                {
                    if (key.equals(attrKeysB[i]))
                    {
                        if (key.equals("id"))
                        {
                            afterUnitIds[row] = value.toString();
                            break;
                        }
                        else if (key.equals("na"))
                        {
                            afterUnitNames[row] = value.toString();
                            break;
                        }
                        else
                        {
                            afterUnits[row][i] = value.hashCode();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Counterpart of dispatchTable for objects. tag is the key the object sits under, or the key
     * of the enclosing array when the object is an array element, and row is its position. Only
     * the listed tag and depth pairs load anything, and the walker still descends into the object
     * afterwards.
     */
    private static void dispatchObject(String tag, JSONObject obj, int layer, int row) throws JSONException
    {
        if (tag.equals("b"))
        {
            switch (layer)
            {
                case -1:
                    break;
            }
        }
        else if (tag.equals("c"))
        {
            switch (layer)
            {
                case -1:
                    // Elements of a top-level "c" array arrive here; allocTables sized the piece
                    // tables at layer 0 before the elements were walked.
                    loadMetaRow(tag, obj, layer, row);
                    break;
            }
        }
        else if (tag.equals("a"))
        {
            switch (layer)
            {
                case -1:
                    loadBlockRecord(tag, obj, layer, row);
                    break;
            }
        }
        else if (tag.equals("e"))
        {
            switch (layer)
            {
                case -1:
                    loadIdNames(tag, obj, row);
                    break;
            }
        }
        else if (tag.equals("i"))
        {
            switch (layer)
            {
                case -1:
                    loadFieldRecord(tag, obj, layer, row);
                    break;
            }
        }
        else if (tag.equals("j"))
        {
            switch (layer)
            {
                case -1:
                    loadSubRecord(obj, row, layer);
                    break;
            }
        }
        else if (tag.equals("t"))
        {
            switch (layer)
            {
                case 0:
                    loadTaFlags(obj, row, layer);
                    break;
            }
        }
    }

    /**
     * The row count is remembered in pieceCount for the completion check in loadMetaRow. The
     * row cursor and the completion flag are reset for a new load.
     */
    private static void allocTables(JSONArray arr)
    {
        pieceCount = arr.length();
        pieceMapIds = new int[arr.length()][1];
        pieceGroupIds = new int[arr.length()][1];
        pieceTypeIds = new int[arr.length()][1];
        pieceEventIds = new int[arr.length()][1];
        // pieceItems holds up to 10 target pairs per row, which loadTargets fills later.
        pieceItems = new int[arr.length()][10][2];
        pieceTexts = new String[arr.length()][1];
        pieceCaptions = new String[arr.length()][1];
        piecesLoaded = false;
        pieceRow = 0;
    }

    /**
     * Reads [flag, label]. A pair whose first value converts to a negative number is skipped and
     * leaves the row unchanged; otherwise the array needs at least two elements.
     */
    private static void loadPair(JSONArray arr, int row) throws JSONException
    {
        if (arr.get(0).hashCode() >= 0)
        {
            factionFlags[row] = arr.get(0).hashCode();
            contestLabels[row] = arr.get(1).toString();
        }
    }

    /**
     * Replaces all quest tables with fresh arrays sized to the list and rewinds questCursor, so a
     * second load discards the quests of the first. For each entry, qd is stored as a number and
     * qs, ts and tf as text; missing keys leave 0 or null, and questProgress and questGoals start
     * as five zeros per quest.
     */
    private static void loadCfRows(JSONArray arr, int layer, int row) throws JSONException
    {
        questTexts = new String[arr.length()];
        questStartTexts = new String[arr.length()];
        questFinishTexts = new String[arr.length()];
        questIds = new int[arr.length()];
        questCursor = 0;
        questProgress = new int[arr.length()][5];
        questGoals = new int[arr.length()][5];
        
        for (int i = 0; i < arr.length(); i++)
        {
            JSONObject obj = arr.getJSONObject(i);
            Iterator<String> it = obj.keys();
            
            while (it.hasNext())
            {
                String key = it.next();
                
                if (key.equals("qd"))
                {
                    questIds[i] = obj.get(key).hashCode();
                }
                else if (key.equals("qs"))
                {
                    questTexts[i] = obj.get(key).toString();
                }
                else if (key.equals("ts"))
                {
                    questStartTexts[i] = obj.get(key).toString();
                }
                else if (key.equals("tf"))
                {
                    questFinishTexts[i] = obj.get(key).toString();
                }
            }
        }
    }

    /**
     * The first rankKeys entry holds a nested object, which is loaded as a field record one layer
     * deeper. All other matched keys fill a 5-slot buffer. The whole buffer is then copied into
     * rankRecords, so keys missing from the JSON are written as 0.
     */
    private static void loadSubRecord(JSONObject obj, int index, int layer) throws JSONException
    {
        Iterator<String> it = obj.keys();
        int[] values = new int[5];
        
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            // The rankKeys[0] value holds a nested object. Its text is parsed again and loaded as
            // a field record under that key, one layer deeper, at the same index.
            if (key.equals(rankKeys[0]))
            {
                JSONObject inner = new JSONObject(value.toString());
                loadFieldRecord(key, inner, layer - 1, index);
            }
            else
            {
                for (int i = 0; i < rankKeys.length; i++)
                {
                    if (key.equals(rankKeys[i]))
                    {
                        // values[0] is never set here, because the rankKeys[0] key always takes
                        // the branch above, so column 0 of the rank record is written as 0.
                        values[i] = value.hashCode();
                    }
                }
            }
        }
        
        for (int j = 0; j < values.length; j++)
        {
            rankRecords[index][j] = values[j];
        }
    }

    /**
     * Returns the text after the first occurrence of startTag followed directly by endTag, up to
     * the next delimiter or the end of the string, or null when that pair is absent. For example,
     * on "a=1;b=22;" the call with b, = and ; returns "22", and the call with c returns null.
     */
    public static String extractBetween(String str, String startTag, String endTag, String delimiter)
    {
        String marker = startTag + endTag;
        int startIdx = str.indexOf(marker);
        
        if (startIdx < 0)
        {
            return null;
        }
        
        startIdx += marker.length();
        int endIdx = str.indexOf(delimiter, startIdx);
        
        if (endIdx < 0)
        {
            endIdx = str.length();
        }
        
        return str.substring(startIdx, endIdx);
    }

    /**
     * Writes tag:[[...],[...]] with one bracketed segment, built by chainSegment, for each node
     * after the head.
     */
    private static String chainPairs(String tag, TalentNode chain)
    {
        String str = keyPrefix(tag);
        str = str + wrapBrackets(chainEntries(chain));
        return str;
    }

    /**
     * Turns a flat list of four-value groups into a leading comma followed by two numbers per
     * group: column 4 of the rewardTable row found for the group's first value, and a scaled
     * amount. Nothing is written for a null or empty array, or when the first value is not
     * positive. Each pass reads i + 1 to i + 3, so the length must be a multiple of four.
     */
    private static String encodeIntArray(int[] arr, int group)
    {
        String result = "";
        
        if (arr != null && arr.length > 0 && arr[0] > 0)
        {
            result = result + ",";
            int count = 0;
            
            // entries come in groups of four values
            for (int i = 0; i < arr.length; i += 4)
            {
                int idx = indexOfValue(arr[i], rewardTable, 0);
                result = result + rewardTable[idx][4];
                result = result + ",";
                
                idx = indexOfValue(group, abilityTable, 19);
                int base = abilityTable[idx][0];
                // The amount is (arr[i+3] + percentDelta(arr[i+3], arr[i+2])) * arr[i+1], scaled
                // by (base / 2 + 10) / 1000 with the division done last; for example, base 40 and
                // amount 200 give (20 + 10) * 200 / 1000 = 6.
                int computed = (arr[i + 3] + BattleReplay.percentDelta(arr[i + 3], arr[i + 2])) * arr[i + 1];
                int half = base / 2;
                result = result + ((half + 10) * computed) / 1000;
                
                count++;
                
                // With 8 values, count reaches 1 and then 2 against 8 / 4 = 2, so only the first
                // group gets a comma.
                if (count < arr.length / 4)
                {
                    result = result + ",";
                }
            }
        }
        
        return result;
    }

    /**
     * Joins one braced record per sprite that has stats, using the sprite's position in arr as its
     * index. Sprites with null stats are skipped without leaving an empty slot, so commas appear
     * only between records that are actually written.
     */
    private static String listEquips(Sprite[] arr)
    {
        String result = "";
        
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i].stats != null)
            {
                if (result.length() > 0)
                {
                    result = result + ",";
                }
                
                result = result + wrapBraces(equipFieldsIndexed(arr[i], i));
            }
        }
        
        return result;
    }

    /**
     * Same row rule as loadMapCells: rows missing from the JSON become all -1.
     */
    private static void loadRankTable(int layer, JSONObject obj, String key) throws JSONException
    {
        JSONArray outer = obj.getJSONArray(key);
        
        for (int i1 = 0; i1 < activeStatuses[layer].length; i1++)
        {
            if (outer.optJSONArray(i1) != null)
            {
                JSONArray inner = outer.getJSONArray(i1);
                
                for (int i2 = 0; i2 < inner.length(); i2++)
                {
                    // activeStatuses rows hold two cells, so an inner array with more values
                    // throws ArrayIndexOutOfBoundsException.
                    activeStatuses[layer][i1][i2] = inner.get(i2).hashCode();
                }
            }
            else
            {
                for (int i2 = 0; i2 < activeStatuses[layer][i1].length; i2++)
                {
                    activeStatuses[layer][i1][i2] = -1;
                }
            }
        }
    }

    /**
     * Loads one record into the tables chosen by activeSession: 1 goes to campaignData and the
     * cache text arrays, 2 to stageTableC and the chapter names, 4 to counterTable and the item
     * name arrays, and 14 or 18 to playerRecords and its id and name arrays. For any other
     * session, only the as, ps and eq lists are passed on. Only the first attrKeysA.length - 2
     * keys are recognised, and a key's column is its position in attrKeysA.
     */
    private static void loadFieldRecord(String tag, JSONObject obj, int layer, int row) throws JSONException
    {
        Iterator<String> it = obj.keys();
        
        keys:
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            if (key.equals("as") || key.equals("ps") || key.equals("eq"))
            {
                // The three list keys go to dispatchTable one layer deeper with the key as sub, so
                // the record's tag and that depth decide whether loadPropList stores them.
                JSONArray arr = obj.getJSONArray(key);
                dispatchTable(tag, key, arr, layer - 1, row);
            }
            else
            {
                for (int i = 0; i < attrKeysA.length - 2; i++)
                {
                    // A record with no "yp" key gets 1 in the "yp" column, whatever key is being
                    // read; a record's own "yp" value is stored as read.
                    if (attrKeysA[i].equals("yp") && !obj.has("yp"))
                    {
                        switch (activeSession)
                        {
                            case 1:
                                campaignData[row][i] = 1;
                                break;
                            case 2:
                                stageTableC[row][i] = 1;
                                break;
                            case 4:
                                counterTable[row][i] = 1;
                                break;
                        }
                    }
                    
                    // a matched key is stored and the next key is read
                    if (key.equals(attrKeysA[i]))
                    {
                        if (key.equals("id"))
                        {
                            switch (activeSession)
                            {
                                case 1:
                                    cacheNames[row] = value.toString();
                                    break;
                                case 4:
                                    itemNamesA[row] = value.toString();
                                    break;
                                case 14:
                                case 18:
                                    playerRecordIds[row] = value.toString();
                                    break;
                                case 2:
                                    chapterNamesA[row] = value.toString();
                                    break;
                            }
                            
                            // The labelled continue ends the column scan at the first match and
                            // moves to the next JSON key; id and na values are kept only as text
                            // and fill no numeric column.
                            continue keys;
                        }
                        else if (key.equals("na"))
                        {
                            switch (activeSession)
                            {
                                case 1:
                                    cacheTexts[row] = value.toString();
                                    break;
                                case 4:
                                    fallbackNames[row] = value.toString();
                                    break;
                                case 14:
                                case 18:
                                    playerRecordNames[row] = value.toString();
                                    break;
                                case 2:
                                    chapterNamesB[row] = value.toString();
                                    break;
                            }
                            
                            continue keys;
                        }
                        else
                        {
                            switch (activeSession)
                            {
                                case 1:
                                    campaignData[row][i] = value.hashCode();
                                    break;
                                case 4:
                                    counterTable[row][i] = value.hashCode();
                                    break;
                                case 14:
                                case 18:
                                    playerRecords[row][i] = value.hashCode();
                                    break;
                                case 2:
                                    stageTableC[row][i] = value.hashCode();
                                    break;
                            }
                            
                            continue keys;
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes into the row selected by pieceRow, so it depends on loadMetaRow having run
     * first. A missing target only sets the second value of the pair to -1.
     */
    private static void loadTargets(JSONArray arr) throws JSONException
    {
        for (int i = 0; i < arr.length(); i++)
        {
            if (arr.optJSONArray(i) != null)
            {
                for (int j = 0; j < arr.optJSONArray(i).length(); j++)
                {
                    // Value j of target i goes to pieceItems[pieceRow][i][j]; more than 10
                    // targets, or more than 2 values in one target, exceeds the [10][2] size set
                    // by allocTables and throws ArrayIndexOutOfBoundsException.
                    pieceItems[pieceRow][i][j] = arr.optJSONArray(i).get(j).hashCode();
                }
            }
            else
            {
                pieceItems[pieceRow][i][1] = -1;
            }
        }
    }

    /**
     * Sorts a list of {eid, con} messages by numeric code. Code 2000 goes to historyList; codes
     * 1000 to 1009 go to messageQueue only when the number inside the text is at least 20; every
     * other code goes to messageQueue, including a missing eid, which leaves 0. An empty list
     * changes nothing.
     */
    private static void loadMessages(JSONArray arr, int layer, int row) throws JSONException
    {
        int length = arr.length();
        
        if (length > 0)
        {
            int[] codes = new int[length];
            String[] messages = new String[length];
            
            for (int i = 0; i < length; i++)
            {
                JSONObject obj = arr.getJSONObject(i);
                Iterator<String> it = obj.keys();
                
                while (it.hasNext())
                {
                    String key = it.next();
                    
                    if (key.equals("eid"))
                    {
                        codes[i] = parseCount(obj.get(key).toString());
                    }
                    else if (key.equals("con"))
                    {
                        messages[i] = obj.get(key).toString();
                    }
                }
                
                if (codes[i] == 2000)
                {
                    historyList.addElement(messages[i]);
                }
                else if (codes[i] >= 1000 && codes[i] < 1010)
                {
                    // The embedded number is the text between the last '-' and the last occurrence
                    // of the marker character given by its code, parsed with parseCount; a value
                    // of 25 reaches the queue and a value of 19 does not.
                    int start = messages[i].lastIndexOf('-');
                    int end = messages[i].lastIndexOf(32423);
                    String sub = messages[i].substring(start + 1, end);
                    int val = parseCount(sub);
                    
                    if (val >= 20)
                    {
                        messageQueue.addElement(messages[i]);
                    }
                }
                else
                {
                    messageQueue.addElement(messages[i]);
                }
            }
        }
    }

    /**
     * Reads one flags object. battleFlag becomes true for any ta value whose hashCode is not 1, so
     * the number 1 clears it; tt and te are kept as text in serverTime2 and localTime, and other
     * keys are ignored.
     */
    private static void loadTaFlags(JSONObject obj, int index, int layer) throws JSONException
    {
        Iterator<String> it = obj.keys();
        
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            if (key.equals("ta"))
            {
                battleFlag = value.hashCode() != 1;
            }
            else if (key.equals("tt"))
            {
                serverTime2 = value.toString();
            }
            else if (key.equals("te"))
            {
                localTime = value.toString();
            }
        }
    }

    /**
     * Writes tag:[[],[],...] with one empty pair of brackets per node after the head, because
     * blankItem returns an empty string.
     */
    private static String chainPair(String tag, TalentNode chain)
    {
        String str = keyPrefix(tag);
        str = str + wrapBrackets(chainItems(chain));
        return str;
    }

    /**
     * Builds the bare-key record for array[0]: its id and name in single quotes, the numeric
     * attrKeysA columns taken from stats through keyCodesA, four trailing values from flags and
     * labels, the as, ps and eq chains, then pt from the other sprites and mc from the timers.
     * Positions 0 and 1 of attrKeysA label the id and name, and the last four label the trailing
     * values, because these are written outside the loop.
     */
    private static String equipFields(Sprite[] array)
    {
        Sprite item = array[0];
        
        String str = "";
        str = str + keyPrefix(attrKeysA[0]) + quote(item.actorId) + ",";
        str = str + keyPrefix(attrKeysA[1]) + quote(item.actorName) + ",";
        
        for (int i = 2; i < attrKeysA.length - 4; i++)
        {
            // Three columns are adjusted: wx is written one above its stat, so a stat of 4 is sent
            // as 5; hc is always 0; and hp is parsed from labels[6] instead of stats.
            int count = item.stats[keyCodesA[i]];
            
            if (attrKeysA[i].equals("wx"))
            {
                count++;
            }
            else if (attrKeysA[i].equals("hc"))
            {
                count = 0;
            }
            else if (attrKeysA[i].equals("hp"))
            {
                count = parseCount(item.labels[6]);
            }
            
            str = str + keyPrefix(attrKeysA[i]) + count;
            
            if (i < attrKeysA.length - 1)
            {
                str = str + ",";
            }
        }
        
        // The four trailing keys carry, in order, whether anyFlagSet reports a flag, the locked
        // state as 1 or 0, and the numbers parsed from labels[0] and labels[1].
        int flag = anyFlagSet() ? 1 : 0;
        str = str + keyPrefix(attrKeysA[attrKeysA.length - 4]) + flag;
        str = str + ",";
        
        flag = locked ? 1 : 0;
        str = str + keyPrefix(attrKeysA[attrKeysA.length - 3]) + flag;
        str = str + ",";
        
        int count = parseCount(item.labels[0]);
        str = str + keyPrefix(attrKeysA[attrKeysA.length - 2]) + count;
        str = str + ",";
        
        count = parseCount(item.labels[1]);
        str = str + keyPrefix(attrKeysA[attrKeysA.length - 1]) + count;
        
        // An empty chain is still written as an empty list, such as as:[], so the record carries
        // all three keys.
        if (item.effects.next != null)
        {
            str = str + ",";
            str = str + chainEntry("as", item.effects);
        }
        else
        {
            str = str + ",";
            str = str + keyPrefix("as") + wrapBrackets("");
        }
        
        if (item.hitEffects.next != null)
        {
            str = str + ",";
            str = str + chainPairs("ps", item.hitEffects);
        }
        else
        {
            str = str + ",";
            str = str + keyPrefix("ps") + wrapBrackets("");
        }
        
        if (item.extraEffects.next != null)
        {
            str = str + ",";
            str = str + chainPairs("eq", item.extraEffects);
        }
        else
        {
            str = str + ",";
            str = str + keyPrefix("eq") + wrapBrackets("");
        }
        
        str = str + pointsJson(array);
        str = str + mcJson(item);
        
        return str;
    }

    /**
     * Walks an array one element at a time. Each object is dispatched with the enclosing key as
     * tag and its index as row, then walked as an object one layer deeper; each nested array is
     * dispatched the same way and walked recursively. Scalar elements are skipped here, so numbers
     * inside arrays are read only by loaders reached through dispatchTable.
     */
    private static void loadNestedJson(String tag, String json, int layer) throws JSONException
    {
        JSONArray arr = new JSONArray(json);
        
        for (int i = 0; i < arr.length(); i++)
        {
            if (arr.optJSONObject(i) != null)
            {
                dispatchObject(tag, arr.optJSONObject(i), layer, i);
                // Dispatch runs before the descent, so a loader at this level, such as loadMetaRow
                // setting pieceRow, runs before the loaders for the object's own children.
                parseObject(arr.getJSONObject(i).toString(), layer - 1);
            }
            else if (arr.optJSONArray(i) != null)
            {
                dispatchTable(tag, "", arr.optJSONArray(i), layer, i);
                loadNestedJson(tag, arr.getJSONArray(i).toString(), layer - 1);
            }
        }
    }

    /**
     * The six keys fill column 0 of the tables sized by allocTables. Afterwards pieceRow
     * points at this row, so loadTargets writes its data into the same row.
     */
    private static void loadMetaRow(String tag, JSONObject obj, int layer, int row) throws JSONException
    {
        Iterator<String> it = obj.keys();
        
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            // Numeric fields are converted with hashCode and the two text fields with toString,
            // and all go into column 0 of the row.
            if (key.equals("md"))
            {
                pieceMapIds[row][0] = value.hashCode();
            }
            else if (key.equals("gp"))
            {
                pieceGroupIds[row][0] = value.hashCode();
            }
            else if (key.equals("tp"))
            {
                pieceTypeIds[row][0] = value.hashCode();
            }
            else if (key.equals("ep"))
            {
                pieceEventIds[row][0] = value.hashCode();
            }
            else if (key.equals("te"))
            {
                pieceTexts[row][0] = value.toString();
            }
            else if (key.equals("cc"))
            {
                pieceCaptions[row][0] = value.toString();
            }
        }
        
        pieceRow = row;
        
        // Reaching the last row (row == count - 1) sets piecesLoaded, which marks that all meta rows
        // have been loaded.
        if (pieceRow == pieceCount - 1)
        {
            piecesLoaded = true;
        }
    }

    /**
     * Sizes every battle table to one more row than the incoming array, so n slot tables get n + 1
     * rows. dataShorts counts down from n: n = 3 gives 3, 2, 1 and then the 0 left by the
     * allocation. actionRemaining starts at n + 1. Each row has 10 slots with one column per
     * actionKeys entry, matching loadSlotRows.
     */
    private static void allocBattleTables(JSONArray arr)
    {
        dataShorts = new short[arr.length() + 1];
        dataBytes = new byte[arr.length() + 1];
        actionRemaining = arr.length() + 1;
        
        for (int i = 0; i < arr.length(); i++)
        {
            dataShorts[i] = (short) (arr.length() - i);
        }
        
        dataTable = new int[dataShorts.length][10][actionKeys.length];
        statusEvents = new int[dataShorts.length][10][10][2];
        endedStatuses = new int[dataShorts.length][10];
        activeStatuses = new int[dataShorts.length][10][2];
    }

    /**
     * Each element must be an object; it is loaded as a field record under tag "i", one layer
     * deeper, with its position as the row.
     */
    private static void loadRecordsC(JSONArray arr, int layer, int row) throws JSONException
    {
        for (int i = 0; i < arr.length(); i++)
        {
            loadFieldRecord("i", arr.getJSONObject(i), layer - 1, i);
        }
    }

    /**
     * Stores a top-level scalar by key. d, rs, h, l and cs are converted with hashCode, and d
     * becomes true for anything but 0. v, p and g stay text, and ver is parsed with parseCount.
     * The country, province, zone, timestamp and last keys are accepted and ignored, as is any key
     * not listed.
     */
    private static void loadSetting(JSONObject obj, String key) throws JSONException
    {
        if (key.equals("d"))
        {
            battleWon = obj.get(key).hashCode() != 0;
        }
        else if (key.equals("v"))
        {
            statusText = obj.get(key).toString();
        }
        else if (key.equals("p"))
        {
            password = obj.get(key).toString();
        }
        else if (key.equals("rs"))
        {
            pendingAction2 = obj.get(key).hashCode();
        }
        else if (key.equals("h"))
        {
            pendingAction3 = obj.get(key).hashCode();
        }
        else if (key.equals("l"))
        {
            selectedItem = obj.get(key).hashCode();
        }
        else if (key.equals("cs"))
        {
            displayValue = obj.get(key).hashCode();
        }
        else if (key.equals("g"))
        {
            detailText = obj.get(key).toString();
        }
        else if (key.equals("ver"))
        {
            newestVersion = parseCount(obj.get(key).toString());
        }
        else if (key.equals("server"))
        {
            // A server value that is empty or is the text null selects the built-in address; any
            // other value has the same page path appended.
            if (obj.get(key).toString() == null
                    || obj.get(key).toString().equals("")
                    || obj.get(key).toString().equals("null"))
            {
                serverUrl = "http://server.example/rpg1.shtml";
            }
            else
            {
                serverUrl = obj.get(key).toString() + "/rpg1.shtml";
            }
        }
        else if (key.equals("country"))
        {
        }
        else if (key.equals("province"))
        {
        }
        else if (key.equals("zone"))
        {
        }
        else if (key.equals("timestamp"))
        {
        }
        else if (key.equals("last"))
        {
        }
    }

    private static String chainName(String tag, TalentNode chain)
    {
        String str = keyPrefix(tag);
        str = str + wrapBrackets(chainIds(chain));
        return str;
    }

    /**
     * Writes tag:{...} with the list from intArrayJson inside braces.
     */
    private static String intArrayEntry(String tag, int[] arr)
    {
        String str = keyPrefix(tag);
        str = str + wrapBraces(intArrayJson(arr));
        return str;
    }

    /**
     * Starts with a comma because it follows the eq entry; pt lists the stat groups of every
     * sprite after the first.
     */
    private static String pointsJson(Sprite[] array)
    {
        String str = "";
        str = str + ",";
        str = str + keyPrefix("pt");
        str = str + wrapBrackets(equipChainJson(array));
        return str;
    }

    /**
     * Follows the same pattern as loadIdNames but stores into replyUnitIds, replyUnitNames and
     * replyUnits, and recognises only the first attrKeysB.length - 2 keys. It also passes as, ps
     * and eq lists one layer deeper under its tag; from dispatchObject that tag is "a" at layer
     * -1, so the lists reach loadPropList at layer -2.
     */
    private static void loadBlockRecord(String tag, JSONObject obj, int layer, int row) throws JSONException
    {
        Iterator<String> it = obj.keys();
        
        while (it.hasNext())
        {
            String key = it.next();
            Object value = obj.get(key);
            
            if (key.equals("as") || key.equals("ps") || key.equals("eq"))
            {
                JSONArray arr = obj.getJSONArray(key);
                dispatchTable(tag, key, arr, layer - 1, row);
            }
            else
            {
                for (int i = 0; i < attrKeysB.length - 2; i++)
                {
                    if (key.equals(attrKeysB[i]))
                    {
                        if (key.equals("id"))
                        {
                            replyUnitIds[row] = value.toString();
                            break;
                        }
                        else if (key.equals("na"))
                        {
                            replyUnitNames[row] = value.toString();
                            break;
                        }
                        else
                        {
                            replyUnits[row][i] = value.hashCode();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each element must be an object; it is loaded as a field record under tag "c", one layer
     * deeper, with its position as the row.
     */
    private static void loadRecordsD(JSONArray arr, int layer, int row) throws JSONException
    {
        for (int i = 0; i < arr.length(); i++)
        {
            loadFieldRecord("c", arr.getJSONObject(i), layer - 1, i);
        }
    }

    /**
     * Keys are written bare and followed by a colon, as in ac:, so the output uses unquoted keys
     * rather than strict JSON syntax.
     */
    private static String keyPrefix(String key)
    {
        String str = "";
        str = str + key + ":";
        return str;
    }

    private static String wrapBraces(String str)
    {
        return "{" + str + "}";
    }

    private static String wrapBrackets(String str)
    {
        return "[" + str + "]";
    }

    /**
     * Wraps the string in single quotes exactly as it is, so abc becomes 'abc'.
     */
    private static String quote(String str)
    {
        return "'" + str + "'";
    }

    /**
     * Unlike equipFields, chains that are empty are left out entirely here, and "eq" comes from
     * equips rather than a chain.
     */
    private static String equipFieldsIndexed(Sprite item, int index)
    {
        String str = "";
        str = str + keyPrefix(attrKeysB[0]) + quote(item.actorId) + ",";
        str = str + keyPrefix(attrKeysB[1]) + quote(item.actorName) + ",";
        
        for (int i = 2; i < attrKeysB.length - 4; i++)
        {
            if (attrKeysB[i] != "td")
            {
                int count = item.stats[keyCodesB[i]];
                str = str + keyPrefix(attrKeysB[i]) + count;
                str = str + ",";
            }
        }
        
        // td is written after the loop as stats[65] followed directly by the index digits, because
        // both are appended as text: stats[65] = 3 at index 2 gives td:32.
        int count = item.stats[65];
        str = str + keyPrefix("td") + count + index;
        str = str + ",";
        
        int flag = anyFlagSet() ? 1 : 0;
        str = str + keyPrefix(attrKeysB[attrKeysB.length - 4]) + flag;
        str = str + ",";
        
        flag = locked ? 1 : 0;
        str = str + keyPrefix(attrKeysB[attrKeysB.length - 3]) + flag;
        str = str + ",";
        
        count = parseCount(item.labels[0]);
        str = str + keyPrefix(attrKeysB[attrKeysB.length - 2]) + count;
        str = str + ",";
        
        count = parseCount(item.labels[1]);
        str = str + keyPrefix(attrKeysB[attrKeysB.length - 1]) + count;
        
        if (item.effects.next != null)
        {
            str = str + ",";
            str = str + chainName("as", item.effects);
        }
        
        if (item.hitEffects.next != null)
        {
            str = str + ",";
            str = str + chainName("ps", item.hitEffects);
        }
        
        if (item.equips != null)
        {
            str = str + ",";
            str = str + intArrayEntry("eq", item.equips);
        }
        
        return str;
    }

    /**
     * Lists the group of each node after the head, separated by commas; a chain with only its head
     * gives an empty string.
     */
    private static String chainValues(TalentNode chain)
    {
        String result = "";
        
        while (chain.next != null)
        {
            chain = chain.next;
            result = result + chain.group;
            
            if (chain.next != null)
            {
                result = result + ",";
            }
        }
        
        return result;
    }

    /**
     * Produces one bracketed group per sprite from index 1 on; a null sprite gives [], and an
     * array holding one sprite gives an empty string.
     */
    private static String equipChainJson(Sprite[] arr)
    {
        String result = "";
        
        for (int i = 1; i < arr.length; i++)
        {
            result = result + wrapBrackets(equipStats(arr[i]));
            
            if (i < arr.length - 1)
            {
                result = result + ",";
            }
        }
        
        return result;
    }

    /**
     * Ignores its argument, so each value passed in leaves nothing between its brackets.
     */
    private static String emptyValue(int val)
    {
        return "";
    }

    private static String chainEntries(TalentNode chain)
    {
        String result = "";
        
        while (chain.next != null)
        {
            chain = chain.next;
            result = result + wrapBrackets(chainSegment(chain));
            
            if (chain.next != null)
            {
                result = result + ",";
            }
        }
        
        return result;
    }

    /**
     * Writes the node's group, then its param values and its extra values. Each of those adds a
     * leading comma and its pairs only when its first value is positive, so group 5 with no such
     * values gives just 5.
     */
    private static String chainSegment(TalentNode chain)
    {
        String result = "" + chain.group;
        result = result + encodeIntArray(chain.getParamValues(), chain.group);
        result = result + encodeIntArray(chain.getExtraValues(), chain.group);
        return result;
    }

    private static String chainItems(TalentNode chain)
    {
        String result = "";
        
        while (chain.next != null)
        {
            chain = chain.next;
            result = result + wrapBrackets(blankItem(chain));
            
            if (chain.next != null)
            {
                result = result + ",";
            }
        }
        
        return result;
    }

    private static String blankItem(TalentNode chain)
    {
        return "";
    }

    /**
     * Produces the same output as chainValues; chainName uses it for the indexed records.
     */
    private static String chainIds(TalentNode chain)
    {
        String result = "";
        
        while (chain.next != null)
        {
            chain = chain.next;
            result = result + chain.group;
            
            if (chain.next != null)
            {
                result = result + ",";
            }
        }
        
        return result;
    }

    /**
     * Picks the walk by the first character: '{' starts an object walk, '[' starts an array walk
     * with no tag, and any other first character does nothing. JSON errors are printed and
     * swallowed, so whatever was loaded before the error stays in the tables.
     */
    public static void parseConfig(String str, int layer)
    {
        try
        {
            // An empty string makes charAt throw StringIndexOutOfBoundsException, which the
            // JSONException catch below does not cover.
            char first = str.charAt(0);
            char brace = "{".charAt(0);
            char bracket = "[".charAt(0);
            
            if (first == brace)
            {
                parseObject(str, layer);
            }
            else if (first == bracket)
            {
                loadNestedJson(null, str, layer);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public static void parsePaymentReply(String reply, int channel)
    {
        try
        {
            if (reply.equals("www.yeepay.com"))
            {
                System.out.println("提交频繁或是订单号重复");
            }
            else
            {
                // Channel 26 replies are read as key=value pairs ending in semicolons; channel 22
                // replies are read as a key followed by a full-width colon and ending at a closing
                // bracket.
                switch (channel)
                {
                    case 26:
                        extractBetween(reply, "r0_Cmd", "=", ";");
                        extractBetween(reply, "r1_Code", "=", ";");
                        extractBetween(reply, "p1_MerId", "=", ";");
                        extractBetween(reply, "p2_Order", "=", ";");
                        extractBetween(reply, "p3_Amt", "=", ";");
                        extractBetween(reply, "p4_FrpId", "=", ";");
                        extractBetween(reply, "p5_CardNo", "=", ";");
                        extractBetween(reply, "p6_confirmAmount", "=", ";");
                        extractBetween(reply, "p7_realAmount", "=", ";");
                        extractBetween(reply, "p8_cardStatus", "=", ";");
                        extractBetween(reply, "p9_MP", "=", ";");
                        extractBetween(reply, "pb_BalanceAmt", "=", ";");
                        extractBetween(reply, "pc_BalanceAct", "=", ";");
                        break;
                    case 22:
                        extractBetween(reply, "r0_Cmd", "：", "]");
                        extractBetween(reply, "r1_Code", "：", "]");
                        extractBetween(reply, "r6_Order", "：", "]");
                        extractBetween(reply, "rq_ReturnMsg", "：", "]");
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Appends ,mc:[...] with the timer values from collectNw.
     */
    private static String mcJson(Sprite equip)
    {
        String result = "";
        result = result + ",";
        result = result + keyPrefix("mc");
        result = result + wrapBrackets(collectNw(equip));
        return result;
    }

    /**
     * Walks the keys of one object. Nested objects and arrays are dispatched under their key and
     * then walked one layer deeper, while scalar values go to loadSetting at any depth. Objects
     * and arrays are numbered separately: if the iterator yields x:{}, y:[] and z:{} in that
     * order, x gets row 0, y row 0 and z row 1.
     */
    private static void parseObject(String jsonStr, int layer) throws JSONException
    {
        JSONObject obj = new JSONObject(jsonStr);
        Iterator<String> it = obj.keys();
        
        int objIdx = 0;
        int arrIdx = 0;
        int strIdx = 0;
        
        while (it.hasNext())
        {
            String key = it.next();
            String value = obj.get(key).toString();
            
            // optJSONObject and optJSONArray return null for values of another type, so each key
            // takes exactly one of the three branches.
            if (obj.optJSONObject(key) != null)
            {
                dispatchObject(key, obj.optJSONObject(key), layer, objIdx);
                parseObject(value, layer - 1);
                objIdx++;
            }
            else if (obj.optJSONArray(key) != null)
            {
                dispatchTable(key, "", obj.optJSONArray(key), layer, arrIdx);
                loadNestedJson(key, value, layer - 1);
                arrIdx++;
            }
            else
            {
                loadSetting(obj, key);
                strIdx++;
            }
        }
    }

    /**
     * Lists timers[i][2] for each of timers 2 to 6 whose first value is positive, separated by
     * commas; a sprite whose id starts with mh- gets an empty list.
     */
    private static String collectNw(Sprite item)
    {
        String str = "";
        
        if (!item.actorId.startsWith("mh-"))
        {
            int cnt = 0;
            
            for (int i = 2; i <= 6; i++)
            {
                if (timers[i][0] > 0)
                {
                    if (cnt > 0)
                    {
                        str = str + ",";
                    }
                    
                    str = str + timers[i][2];
                    cnt++;
                }
            }
        }
        
        return str;
    }

    /**
     * Writes one empty [] for each non-negative entry, because emptyValue returns nothing:
     * {5,-1,7} gives [],[]. Negative entries are skipped without a separator.
     */
    private static String intArrayJson(int[] arr)
    {
        String result = "";
        
        for (int i = 0; i < arr.length; i++)
        {
            if (arr[i] >= 0)
            {
                if (result.length() > 0)
                {
                    result = result + ",";
                }
                
                result = result + wrapBrackets(emptyValue(arr[i]));
            }
        }
        
        return result;
    }

    /**
     * Writes stats[71] and stats[41], then four values scaled from labels: labels[12] times 100
     * and times 10, then labels[13] and labels[14] times 10. When indexOfValue finds a
     * non-negative row for stats[71] in itemTable, column 13 of that row is added to the first
     * scaled value, so labels[12] = 3 gives 300, or 300 plus that column. A null sprite gives an
     * empty string.
     */
    private static String equipStats(Sprite item)
    {
        String result = "";
        
        if (item != null)
        {
            int idx = indexOfValue(item.stats[71], itemTable, 48);
            result = result + item.stats[71];
            
            result = result + ",";
            result = result + item.stats[41];
            
            if (idx < 0)
            {
                result = result + ",";
                result = result + parseCount(item.labels[12]) * 10 * 10;
                result = result + ",";
                result = result + parseCount(item.labels[12]) * 10;
                result = result + ",";
                result = result + parseCount(item.labels[13]) * 10;
                result = result + ",";
                result = result + parseCount(item.labels[14]) * 10;
            }
            else
            {
                result = result + ",";
                result = result + (itemTable[idx][13] + parseCount(item.labels[12]) * 10 * 10);
                result = result + ",";
                result = result + parseCount(item.labels[12]) * 10;
                result = result + ",";
                result = result + parseCount(item.labels[13]) * 10;
                result = result + ",";
                result = result + parseCount(item.labels[14]) * 10;
            }
        }
        
        return result;
    }
}
