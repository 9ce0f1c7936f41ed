/*
 * Plays TrailMover effects one after another: add links each onto the tail of a list threaded
 * through their next fields, and paint draws only the first unfinished one, marking the chain
 * finished once none remains.
 */
package me.gall.game;

public class EffectChain {
    private TrailMover head;
    private boolean finished = false;

    public void add(TrailMover e) {
        if (head == null) {
            head = e;
            return;
        }
        TrailMover tail = head;
        while (tail.next != null)
            tail = tail.next;
        tail.next = e;
    }

    public void paint(javax.microedition.lcdui.Graphics g) {
    	TrailMover current = head;
        while ((current != null) && (current.isFinished() == true))
            current = current.next;
        if (current == null) {
            finished = true;
            return;
        } else {
            current.draw(g);
            return;
        }
    }

    public boolean isFinished() {
        return finished;
    }
}
