/*
 * Keeps a bounded undo/redo history as two lists whose index 0 is the newest entry, with the
 * current item held outside both. addHistory pushes the current item onto the undo list and clears
 * redo; undo and redo move the current item onto the other list and take the head of the list
 * being popped.
 */
package jp.co.zalveza.DrawingSquare;

import java.util.ArrayList;

/**
 * 履歴機能を実現するStack（ArrayList）
 -------------------------------------------------------------------------------------- */
public class MyHistoryArray<T> {

    /** Fields */
    private final ArrayList<T> undoList = new ArrayList<T>();
    private final ArrayList<T> redoList = new ArrayList<T>();
    private T initialItem = null;
    private T currentItem = null;
    private boolean isCapacityOver = false;
    private int historyCapacity;

    /** MyHistoryArray */
    public MyHistoryArray(T initialItem, int historyCapacity){
        this.initialItem = initialItem;
        this.historyCapacity = historyCapacity;
        // currentItem is still null here, so this only makes initialItem current and leaves both
        // lists empty.
        addHistory(initialItem);
    }

    /**
     * undo操作です。
     * 
     * @return T: UNDO操作がされている場合、1つ前の状態のItemが返されます。
     */
    public T undo(){
        // Returns null with no change when nothing is left to undo. Example: after adding b and c
        // to initial a, undo returns b with undo list [a] and redo list [c].
        T item = null;
        if (!undoList.isEmpty()) {
            redoList.add(0, currentItem);
            item = undoList.get(0);
            currentItem = item;
            undoList.remove(0); // UNDOした分は消す
        }
        return item;
    }

    /**
     * redo操作です。
     * 
     * @return T: REDO操作がされている場合、セットされているItemが返されます。
     */
    public T redo(){
        T item = null;
        if (!redoList.isEmpty()) {
            undoList.add(0, currentItem);
            item = redoList.get(0);
            currentItem = item;
            redoList.remove(0); // REDOした分は消す
        }
        return item;
    }
    /**
     * UNDOの回数を返します。
     * 
     * @return int Undo可能回数
     */
    public int undoSize() {
        return undoList.size();
    }
    /**
     * REDOの回数を返します。
     * 
     * @return int Redo可能回数
     */
    public int redoSize() {
        return redoList.size();
    }
    /**
     * 履歴件数が最大履歴数になっているかを返します。
     * 
     * @return boolean    最大履歴数を超える場合はtrue、超えない場合はfalse
     */
    public boolean isCapacityOver() {
        return isCapacityOver;
    }
    /**
     * 履歴を初期化します。
     * 
     */
    public void initialize() {
        isCapacityOver = false;
        currentItem = initialItem;
        undoList.clear();
        redoList.clear();
    }
    /**
     * 初期状態を含めて履歴をすべて消去します。
     * 
     */
    public void clear() {
        this.initialItem = null;
        this.currentItem = null;
        undoList.clear();
        redoList.clear();
    }
    /**
     * 履歴を追加します。
     * 履歴追加の都度、0（先頭）に追加します。
     * 履歴の最大値が設定されている場合には、最大値を
     * 超えた場合に末尾の履歴（最も過去の履歴）を削除します。
     * 
     * @param item
     */
    public void addHistory(T item){
        // A null current item is not pushed, so after clear the next added item becomes current
        // without an undo entry.
        if( currentItem!=null ){
            undoList.add(0, currentItem);
        }
        currentItem = item;
        redoList.clear(); // redoログをクリア
        // A capacity of 0 means unlimited. Each call grows the list by at most one, so removing
        // index historyCapacity drops exactly the oldest entry; the flag then stays true until
        // initialize.
        if(0!=historyCapacity && undoSize()>historyCapacity ){
            undoList.remove(historyCapacity);
            this.isCapacityOver = true;
        }
    }
}
