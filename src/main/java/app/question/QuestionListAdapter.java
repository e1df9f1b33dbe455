package app.question;

import b.b.e.a.f_2;
import b.b.e.a.k;
import b.b.e.a.o;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionListAdapter extends o implements Serializable {

    public ArrayList<? extends f_2> items;

    public QuestionListAdapter(k activity,
                               ArrayList<? extends f_2> items) {
        super(activity);
        this.items = items;
    }

    @Override
    public int a() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public f_2 b(int position) {
        // Throws if items is null or position is out of range.
        return items.get(position);
    }
}
