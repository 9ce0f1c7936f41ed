/*
 * Holds one bundle of game tables: byte, short and nested int arrays plus three ints given at
 * construction, then piece tables and a key/value lookup supplied later through setTables and
 * setLookup. Every array goes through a private deep-copy helper both when it is stored and when a
 * getter hands it out, so the bundle and its callers never share array objects. clear sets every
 * array and the label to null. After that, and before the matching setter has run, the array
 * getters throw NullPointerException, because each copy helper reads source.length.
 */
package me.gall.game;

public class GameDataBundle implements me.gall.game.Refreshable {
   /**
    * These six fields are written together by setTables and stay null until it is called.
    */
   int[][] pieces;
   String[] pieceNames;
   String[] pieceLabels;
   int[][] scales;
   int[][] offsets;
   int[][] anchors;
   int[][] indices;
   /**
    * keys and values are written together with indices by setLookup; their lengths are not checked
    * against each other.
    */
   String[] keys;
   String[] values;
   /**
    * Written only through setReady; clear leaves it as it was.
    */
   boolean ready;
   String label;
   byte[] data;
   short[] shorts;
   int[][][] tables;
   int[][][][] quads;
   int[][] matrix;
   int[][][] cube;
   /**
    * The three ids are fixed at construction and survive clear.
    */
   int firstId;
   int secondId;
   int thirdId;

   /**
    * Every array argument, and every nested array inside it, must be non-null, since each copier
    * reads .length at every level; cube goes through the same three-level copier as tables.
    */
   public GameDataBundle(byte[] data, short[] shorts, int[][][] tables, int[][][][] quads, int[][] matrix, int[][][] cube, int firstId, int secondId, int thirdId) {
      this.data = copyBytes(data);
      this.shorts = copyShorts(shorts);
      this.tables = copyTriples(tables);
      this.quads = copyQuads(quads);
      this.matrix = copyMatrix(matrix);
      this.cube = copyTriples(cube);
      this.firstId = firstId;
      this.secondId = secondId;
      this.thirdId = thirdId;
   }

   private static short[] copyShorts(short[] source) {
      short[] copy = new short[source.length];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = source[i];
      }

      return copy;
   }

   /**
    * Each level is allocated with the source's own length, so ragged shapes are kept: {{{1,2}},{}}
    * becomes a new outer array of length 2 whose first element holds a fresh {1,2} and whose
    * second is empty.
    */
   private static int[][][] copyTriples(int[][][] source) {
      int[][][] copy = new int[source.length][][];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = new int[source[i].length][];

         for(int j = 0; j < source[i].length; ++j) {
            copy[i][j] = new int[source[i][j].length];

            // The bound uses the length just allocated on the line above, which equals the
            // source's length.
            for(int k = 0; k < copy[i][j].length; ++k) {
               copy[i][j][k] = source[i][j][k];
            }
         }
      }

      return copy;
   }

   /**
    * Same ragged deep copy as copyTriples, one level deeper.
    */
   private static int[][][][] copyQuads(int[][][][] source) {
      int[][][][] copy = new int[source.length][][][];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = new int[source[i].length][][];

         for(int j = 0; j < source[i].length; ++j) {
            copy[i][j] = new int[source[i][j].length][];

            for(int k = 0; k < copy[i][j].length; ++k) {
               copy[i][j][k] = new int[source[i][j][k].length];

               for(int l = 0; l < copy[i][j][k].length; ++l) {
                  copy[i][j][k][l] = source[i][j][k][l];
               }
            }
         }
      }

      return copy;
   }

   private static int[][] copyMatrix(int[][] source) {
      int[][] copy = new int[source.length][];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = new int[source[i].length];

         for(int j = 0; j < source[i].length; ++j) {
            copy[i][j] = source[i][j];
         }
      }

      return copy;
   }

   /**
    * Only the array is new; the String elements are shared references, which is harmless because
    * String is immutable, and null elements stay null.
    */
   private static String[] copyStrings(String[] source) {
      String[] copy = new String[source.length];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = source[i];
      }

      return copy;
   }

   private static byte[] copyBytes(byte[] source) {
      byte[] copy = new byte[source.length];

      for(int i = 0; i < source.length; ++i) {
         copy[i] = source[i];
      }

      return copy;
   }

   public void setReady(boolean ready) {
      this.ready = ready;
   }

   /**
    * Replaces any earlier lookup arrays with fresh copies rather than merging.
    */
   public void setLookup(int[][] indices, String[] keys, String[] values) {
      this.indices = copyMatrix(indices);
      this.keys = copyStrings(keys);
      this.values = copyStrings(values);
   }

   public void setTables(int[][] pieces, String[] pieceNames, String[] pieceLabels, int[][] scales, int[][] offsets, int[][] anchors) {
      this.pieces = copyMatrix(pieces);
      this.pieceNames = copyStrings(pieceNames);
      this.pieceLabels = copyStrings(pieceLabels);
      this.scales = copyMatrix(scales);
      this.offsets = copyMatrix(offsets);
      this.anchors = copyMatrix(anchors);
   }

   public void setLabel(String label) {
      this.label = label;
   }

   /**
    * Drops array references so they can be collected, but keeps ready and the three ids; System.gc
    * only asks the VM to collect and may return at once.
    */
   public void clear() {
      this.data = null;
      this.shorts = null;
      this.tables = null;
      this.quads = null;
      this.matrix = null;
      this.cube = null;
      this.pieces = null;
      this.pieceNames = null;
      this.pieceLabels = null;
      this.scales = null;
      this.offsets = null;
      this.anchors = null;
      this.indices = null;
      this.keys = null;
      this.values = null;
      this.label = null;
      System.gc();
   }

   /**
    * Each getter call allocates a full new copy, so calling one inside a loop pays that cost on
    * every pass.
    */
   public short[] getShorts() {
      return copyShorts(this.shorts);
   }

   public int[][][] getTables() {
      return copyTriples(this.tables);
   }

   public int[][][][] getQuads() {
      return copyQuads(this.quads);
   }

   public int[][] getMatrix() {
      return copyMatrix(this.matrix);
   }

   public int[][][] getCube() {
      return copyTriples(this.cube);
   }

   public int getFirstId() {
      return this.firstId;
   }

   public int getSecondId() {
      return this.secondId;
   }

   public int getThirdId() {
      return this.thirdId;
   }

   public int[][] getPieces() {
      return copyMatrix(this.pieces);
   }

   public int[][] getScales() {
      return copyMatrix(this.scales);
   }

   public int[][] getOffsets() {
      return copyMatrix(this.offsets);
   }

   public int[][] getAnchors() {
      return copyMatrix(this.anchors);
   }

   public String[] getPieceNames() {
      return copyStrings(this.pieceNames);
   }

   public String[] getPieceLabels() {
      return copyStrings(this.pieceLabels);
   }

   public int[][] getIndices() {
      return copyMatrix(this.indices);
   }

   public String[] getKeys() {
      return copyStrings(this.keys);
   }

   public String[] getValues() {
      return copyStrings(this.values);
   }

   public boolean isReady() {
      return this.ready;
   }

   /**
    * The label is returned as is; a String needs no copy.
    */
   public String getLabel() {
      return this.label;
   }

   /**
    * Copies on every call, like the other array getters.
    */
   public byte[] getData() {
      return copyBytes(this.data);
   }
}
