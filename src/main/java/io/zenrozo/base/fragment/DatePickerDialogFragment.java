/*
 * Date picker dialog that holds its initial date and optional selectable bounds in public fields.
 * newInstance packs them into arguments, and onCreate copies them back. onCreateView applies the
 * bounds, seeds the picker and keeps the fields in step with every change the user makes. onAttach
 * takes the host context as the listener that OK reports the chosen date to. onDetach clears it
 * again.
 */
package io.zenrozo.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import io.zenrozo.base.R;

import java.util.Calendar;

public class DatePickerDialogFragment extends DialogFragment {
    //初始值
    public int year;
    public int month; //1-12
    public int dayOfMonth; //日
    //控件可选时间区间
    public long maxDate = -1;
    public long minDate = -1;

    public OnDateSetListener dateSetListener;
    public interface OnDateSetListener {
        void onDateSet(int year, int month, int dayOfMonth);
    }

    /**
     * maxDate and minDate are epoch milliseconds as DatePicker expects, or -1 for no bound.
     * monthOfYear is 1-12, like the month field.
     */
    public static DatePickerDialogFragment newInstance(long maxDate, long minDate, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putLong("max", maxDate);
        args.putLong("min", minDate);
        args.putInt("year", year);
        args.putInt("monthOfYear", monthOfYear);
        args.putInt("dayOfMonth", dayOfMonth);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments the dialog starts on January 1 of the current year.
     */
    public DatePickerDialogFragment() {
        super();
        year = Calendar.getInstance().get(Calendar.YEAR);
        month = 1;
        dayOfMonth = 1;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here keeps a late OK click from calling into a host that is no
        // longer attached.
        this.dateSetListener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values from newInstance replace the constructor defaults. This runs before onCreateView,
        // so the picker sees them.
        if (getArguments() != null) {
            maxDate = getArguments().getLong("max");
            minDate = getArguments().getLong("min");
            year = getArguments().getInt("year");
            month = getArguments().getInt("monthOfYear");
            dayOfMonth = getArguments().getInt("dayOfMonth");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_datepicker, container, false);

        DatePicker datePicker = view.findViewById(R.id.date_picker);
        // -1 is the sentinel for an unset bound, so that side of the picker is left open.
        if (minDate != -1) {
            datePicker.setMinDate(minDate); //设置列表可供选择时间的最小值
        }
        if (maxDate != -1) {
            datePicker.setMaxDate(maxDate);//设置列表可供选择时间的最大值
        }
        //0-11
        datePicker.init(year, month - 1, dayOfMonth, (picker, year, monthOfYear, dayOfMonth) -> {
            // The picker reports months as 0-11 and the field stores them as 1-12, so choosing
            // December (11) sets month to 12. That 1-12 value is what OK passes on.
            this.year = year;
            this.month = monthOfYear + 1;
            this.dayOfMonth = dayOfMonth;
        });

        view.findViewById(R.id.cancel).setOnClickListener(v -> DatePickerDialogFragment.this.dismiss());
        // The listener is called only on OK, after dismiss(); cancel never calls it.
        view.findViewById(R.id.ok).setOnClickListener(v -> {
            DatePickerDialogFragment.this.dismiss();
            if (dateSetListener != null) {
                dateSetListener.onDateSet(year, month, dayOfMonth);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement OnDateSetListener. If it does not, attaching fails at
        // once with a RuntimeException.
        if (context instanceof DatePickerDialogFragment.OnDateSetListener) {
            dateSetListener = (DatePickerDialogFragment.OnDateSetListener) context;
        } else {
            throw new RuntimeException(context.toString()+" must implement OnFragmentInteractionListener");
        }
    }
}
