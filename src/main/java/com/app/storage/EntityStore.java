/*
 * Maps one TalentNode to and from a HashStore under short fixed keys, "0" to "13" and then "a" to
 * "e". put writes the held node's scalar fields, arrays and two long timestamps. get reads them
 * back into the held node, or into one from TalentNode.acquire when none is held, and keeps the
 * result. The shared instance starts empty, so setEntity, the one-argument constructor or get must
 * supply a node before put is called.
 */
package com.app.storage;

import engine.util.rms.HashStore;
import engine.util.rms.Savable;

import me.gall.game.GameCanvas;
import me.gall.game.Refreshable;
import me.gall.game.TalentNode;

/** 存储一个TalentNode. */
public class EntityStore implements Savable, Refreshable {
	/**
	 * These key strings are the stored format: renaming one stops existing records from matching
	 * that field.
	 */
	private static final String ENTITY_COUNT = "0";
	private static final String ENTITY_ID = "1";
	private static final String ENTITY_TYPE = "2";
	private static final String ENTITY_COLOR = "3";
	private static final String ENTITY_EDIT_ID = "4";
	private static final String ENTITY_ICON_FILE = "5";
	private static final String ENTITY_ICON_FRAME = "6";
	private static final String ENTITY_CARD_ID = "7";
	private static final String ENTITY_WEAPON_ID = "8";
	private static final String ENTITY_IS_USEED = "9";
	private static final String ENTITY_PROPERTY_GRADE = "10";
	private static final String ENTITY_PROPERTY = "11";
	private static final String ENTITY_PET_EXP = "12";
	private static final String ENTITY_PET_ATTRIBUTE = "13";
	private static final String ENTITY_WEAPON_ALCHEMY_PROPERTY = "a";
	private static final String ENTITY_WEAPON_ALCHEMY_TIMES = "b";
	private static final String ENTITY_WEAPON_ALCHEMY_START_TIME = "c";
	private static final String ENTITY_WEAPON_ALCHEMY_LAST_TIME = "d";
	private static final String ENTITY_WEAPON_ALCHEMY_LAST_ALCHEMY_TIMES = "e";
	/**
	 * Shared store created with no node; its entity stays null until setEntity or get assigns one.
	 */
	public static EntityStore instance = new EntityStore();
	
	/** 存储的成员 */
	private TalentNode entity = null;

	/** 构造函数.*/
	public EntityStore() {}
	
	public EntityStore(TalentNode entity) {
		this.entity = entity;
	}

	/**
	 * Each field has its own key, so the write order need not match readEntity; entity must be
	 * non-null because its fields are read directly.
	 */
	private void writeEntity(HashStore hash, TalentNode entity) {
		hash.putString(ENTITY_COUNT, entity.text); // count
		hash.putInt(ENTITY_ID, entity.index); // id
		hash.putByte(ENTITY_TYPE, entity.kind); // type
		hash.putInt(ENTITY_COLOR, entity.bonus); // color
		hash.putInt(ENTITY_EDIT_ID, entity.group);
		hash.putInt(ENTITY_ICON_FILE, entity.rank);
		hash.putInt(ENTITY_ICON_FRAME, entity.weight);
		hash.putInt(ENTITY_CARD_ID, entity.code); // talent id
		hash.putInt(ENTITY_WEAPON_ID, entity.value); // talent weapon_id
		hash.putBoolean(ENTITY_IS_USEED, entity.enabled); // talent is_useed
		hash.putInt(ENTITY_PROPERTY_GRADE, entity.threshold); // talent
																		// property_grade
		hash.putArray(ENTITY_PROPERTY, entity.getParamValues()); // talent
																		// property
		hash.putArray(ENTITY_PET_EXP, entity.tags); // talent pet_exp;
		hash.putArray(ENTITY_PET_ATTRIBUTE, entity.getAttrValues()); // talent
																		// pet
																		// attribute;
		hash.putArray(ENTITY_WEAPON_ALCHEMY_PROPERTY, entity
				.getExtraValues());// talent alchemy property
		hash.putInt(ENTITY_WEAPON_ALCHEMY_TIMES, entity.getCost());// talent
																	// alchemy
																	// times
		hash.putInt(ENTITY_WEAPON_ALCHEMY_LAST_ALCHEMY_TIMES, entity
				.getDuration());// talent last alchemy times
		hash.putLong(ENTITY_WEAPON_ALCHEMY_START_TIME, entity.getExpiry());// talent
																			// alchemy
																			// start
																			// time
		hash.putLong(ENTITY_WEAPON_ALCHEMY_LAST_TIME, entity.getStamp());// talent
																			// last
																			// alchemy
																			// time
	}

	private void readEntity(HashStore hash, TalentNode entity) {
		// The parameter is reassigned locally, so a newly acquired node reaches this object only
		// through the assignment at the end.
		if (entity == null) {
			entity = TalentNode.acquire();
		}

		/** member count */
		entity.text = hash.getString(ENTITY_COUNT, "0");
		/** member id */
		entity.index = hash.getInt(ENTITY_ID, 0);
		/** member type */
		entity.kind = hash.getByte(ENTITY_TYPE, (byte) 0);
		/** member color */
		entity.bonus = hash.getInt(ENTITY_COLOR, 0);

		entity.group = hash.getInt(ENTITY_EDIT_ID, 0);

		entity.rank = hash.getInt(ENTITY_ICON_FILE, 0);

		entity.weight = hash.getInt(ENTITY_ICON_FRAME, 0);

		entity.code = hash.getInt(ENTITY_CARD_ID, 0);

		entity.value = hash.getInt(ENTITY_WEAPON_ID, 0);

		entity.enabled = hash.getBoolean(ENTITY_IS_USEED, false);

		entity.threshold = hash.getInt(ENTITY_PROPERTY_GRADE, 0);

		// Arrays are read back by element type (int[] or String[]) and cast, so each key must hold
		// the same array type that writeEntity stored there.
		entity.setParamValues((int[]) hash.getArray(ENTITY_PROPERTY,
				int[].class));

		entity
				.setAttrValues((int[]) hash.getArray(ENTITY_PET_ATTRIBUTE,
						int[].class));

		entity.tags = (String[]) hash.getArray(ENTITY_PET_EXP,
				String[].class);

		entity.setExtraValues((int[]) hash.getArray(
				ENTITY_WEAPON_ALCHEMY_PROPERTY, int[].class));

		entity.setCost(hash.getInt(ENTITY_WEAPON_ALCHEMY_TIMES, 0));

		// Duration is the only numeric field with a non-zero default: a record without key "e"
		// yields 5, while a missing cost under "b" yields 0.
		entity.setDuration(hash.getInt(
				ENTITY_WEAPON_ALCHEMY_LAST_ALCHEMY_TIMES, 5));

		entity.setExpiry(hash.getLong(ENTITY_WEAPON_ALCHEMY_START_TIME, 0L));

		entity.setStamp(hash.getLong(ENTITY_WEAPON_ALCHEMY_LAST_TIME, 0L));

		// For group values from 200000 up to 299999 the stored index is discarded. For example,
		// group 250000 sets index to what GameCanvas.indexOfValue returns for 250000 in itemTable,
		// whatever id was read from key "1".
		if (entity.group >= 200000 && entity.group < 300000) {
			entity.index = GameCanvas
					.indexOfValue(entity.group, GameCanvas.itemTable, 48);
		}

		// store object
		this.entity = entity;
	}

	@Override
	public void get(HashStore hash) {
		// Reads into the node currently held and overwrites its fields in place, so any other
		// holder of that same node sees the loaded values.
		this.readEntity(hash, entity);
	}

	public void setEntity(TalentNode entity) {
		this.entity = entity;
	}

	@Override
	public void put(HashStore hash) {
		// Writes the held node; with none set, after clearEntity or the no-argument constructor,
		// writeEntity dereferences null.
		this.writeEntity(hash, this.entity);
	}

	public void clearEntity() {
		this.entity = null;
	}

	public TalentNode getEntity() {
		return this.entity;
	}
}
