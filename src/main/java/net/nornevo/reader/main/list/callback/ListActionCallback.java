package net.nornevo.reader.main.list.callback;

/**
 * Item clicks of a list, plus the hook that sets up the list's title-bar action.
 */
public interface ListActionCallback<E> extends ItemClickListener<E> {
    void setupListAction();
}
