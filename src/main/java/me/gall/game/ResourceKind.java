/*
 * Names six resource kinds; fromName throws IllegalArgumentException on an unknown name, and
 * allValues returns a fresh array.
 */
package me.gall.game;

enum ResourceKind {
   MONEY,
   TOKEN,
   ITEM,
   TRIGRAM,
   VITALITY,
   VIGOR;

   public static ResourceKind fromName(String name) {
      return Enum.valueOf(ResourceKind.class, name);
   }

   public static ResourceKind[] allValues() {
      return values().clone();
   }
}
