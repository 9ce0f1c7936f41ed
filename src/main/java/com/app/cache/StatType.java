/*
 * Four stat kinds with ordinals 0 to 3 in declared order.
 */
package com.app.cache;

enum StatType {

    HP,
    POW,
    DEX,
    SPD;
}
