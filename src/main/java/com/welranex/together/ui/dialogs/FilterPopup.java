/*
 * Collects search filters in a popup (activity type, price range, trip length, start-date range
 * and a keyword) and passes them to a listener as one JSON string. Five grids share the
 * optionsSelected map through MyAdapter. A tap writes the option's value into the map and
 * refreshes the grid, so getView highlights the option whose value matches the map. Price and
 * start-time picks also fill the text fields, while the date dialogs write only to the date
 * fields. On confirm, prepareSubmit copies every text field into the map, overriding grid picks,
 * before Gson serializes it.
 */
package com.welranex.together.ui.dialogs;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pickaddress.wheel.widget.views.ChangeDateDialog;
import com.welranex.together.ui.view.NoScrollGridView;
import com.welranex.together.utils.TimeUtil;
import com.welranex.together.utils.ViewHolderUtils;
import com.norbevan.together.R;

import java.util.Calendar;
import java.util.HashMap;

public class FilterPopup extends PopupWindow implements View.OnClickListener {
    /**
     * These tags tell MyAdapter which grid it serves, and so which map keys and value arrays
     * getView and the tap handler use.
     */
    private static final int TYPE_KEY1 = 1000;
    private static final int TYPE_KEY2 = 1001;
    private static final int PRICE_KEY = 1002;
    private static final int TIMELIMIT_KEY = 1003;
    private static final int STARTTIME_KEY = 1004;

    /**
     * These are the keys in optionsSelected, and therefore the JSON field names that reach the
     * listener.
     */
    private static final String FILTER_TYPE = "type";
    private static final String FILTER_PRICE_START = "priceStart";
    private static final String FILTER_PRICE_END = "priceEnd";
    private static final String FILTER_DAYS = "days";
    private static final String FILTER_TIME_START = "timeStart";
    private static final String FILTER_TIME_END = "timeEnd";
    private static final String FILTER_KEYWORD = "keyword";

    private Context context;
    private LayoutInflater layoutInflater;
    private onSubmitListener listener;

    private NoScrollGridView gvType1;
    private NoScrollGridView gvType2;
    private NoScrollGridView gvPrice;
    private NoScrollGridView gvTimeLimit;
    private NoScrollGridView gvStartTime;

    private EditText etPriceStart;
    private EditText etPriceEnd;
    private EditText etSearch;

    private TextView tvTimeStart;
    private TextView tvTimeEnd;

    private Button btnCancel;
    private Button btnConfirm;
    private Button btnReset;

    private ImageView ivToggle;

    private MyAdapter typeAdapter1;
    private MyAdapter typeAdapter2;
    private MyAdapter priceAdapter;
    private MyAdapter timeLimitAdapter;
    private MyAdapter startTimeAdapter;

    /**
     * Labels and values are aligned by index, so the label at position 2 is sent as the value at
     * position 2. Both type grids write to the same key, so only one type can be selected across
     * the two grids.
     */
    private String[] typeOptions1 = { "户外休闲", "徒步", "摄影", "自驾", "境外游", "骑行" };
    private String[] typeValue1 = { "hwxx", "tb", "sy", "zj", "gwy", "qx" };

    private String[] typeOptions2 = { "潜水", "登山", "露营", "水上运动", "其他" };
    private String[] typeValue2 = { "qs", "ds", "ly", "ssyd", "other" };

    /**
     * These labels are parsed by getPrice rather than paired with a value array, so their order
     * must match the position cases there.
     */
    private String[] priceOptions = { "1-300", "301-500", "501-1000", "1001-3000", "3001-5000",
            "5001以上" };
    private String[] timeLimitOptions = { "1天", "2天", "3天", "5天", "7天", "10天以上" };
    /**
     * Aligned with timeLimitOptions by index.
     */
    private String[] daysValue = { "1", "2", "3", "5", "7", "10" };

    /**
     * Each position is mapped to a date range in getStartTime.
     */
    private String[] startTimeOptions = { "本周", "下周", "本月" };

    /**
     * Holds the current selection as key to value. The grids read it to decide highlights, and
     * prepareSubmit completes it just before submit.
     */
    private HashMap<String, String> optionsSelected = new HashMap<String, String>();

    public interface onSubmitListener {
        void onSubmit(String filterString);
    }

    /**
     * The popup is focusable so the keyword and price fields can take keyboard input. The caller
     * supplies the width and height in pixels.
     */
    public FilterPopup(Context context, int w, int h, onSubmitListener listener) {
        this.context = context;
        this.listener = listener;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(false);
        setWidth(w);
        setHeight(h);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.popupwindow_anim_style);
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.popupwindow_homepage_filter, null);
        layoutInflater = LayoutInflater.from(context);
        setContentView(contentView);
        initView(contentView);
    }

    private void initView(View contentView) {
        btnCancel = (Button) contentView.findViewById(R.id.btnCancel);
        btnConfirm = (Button) contentView.findViewById(R.id.btnConfirm);
        btnReset = (Button) contentView.findViewById(R.id.btnReset);
        ivToggle = (ImageView) contentView.findViewById(R.id.ivToggle);
        gvType1 = (NoScrollGridView) contentView.findViewById(R.id.gridViewType1);
        gvType2 = (NoScrollGridView) contentView.findViewById(R.id.gridViewType2);
        gvPrice = (NoScrollGridView) contentView.findViewById(R.id.gridViewPrice);
        gvTimeLimit = (NoScrollGridView) contentView.findViewById(R.id.gridViewTimeLimit);
        gvStartTime = (NoScrollGridView) contentView.findViewById(R.id.gridViewStartTime);
        etPriceStart = (EditText) contentView.findViewById(R.id.etPriceStart);
        etPriceEnd = (EditText) contentView.findViewById(R.id.etPriceEnd);
        etSearch = (EditText) contentView.findViewById(R.id.etSearch);
        tvTimeStart = (TextView) contentView.findViewById(R.id.tvTimeStart);
        tvTimeEnd = (TextView) contentView.findViewById(R.id.tvTimeEnd);

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
        btnReset.setOnClickListener(this);
        ivToggle.setOnClickListener(this);
        tvTimeStart.setOnClickListener(this);
        tvTimeEnd.setOnClickListener(this);

        // Each adapter keeps its option array and a tag. The tag chooses how its rows are matched
        // against the map and what a tap writes.
        typeAdapter1 = new MyAdapter(typeOptions1, TYPE_KEY1);
        typeAdapter2 = new MyAdapter(typeOptions2, TYPE_KEY2);
        priceAdapter = new MyAdapter(priceOptions, PRICE_KEY);
        timeLimitAdapter = new MyAdapter(timeLimitOptions, TIMELIMIT_KEY);
        startTimeAdapter = new MyAdapter(startTimeOptions, STARTTIME_KEY);

        gvType1.setAdapter(typeAdapter1);
        gvType2.setAdapter(typeAdapter2);
        gvPrice.setAdapter(priceAdapter);
        gvTimeLimit.setAdapter(timeLimitAdapter);
        gvStartTime.setAdapter(startTimeAdapter);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnCancel:
            dismiss();
            break;
        // The popup closes before the map is built. The JSON always carries the price, time and
        // keyword keys, as empty strings when their fields are blank, but carries type and days
        // only if a grid option was tapped.
        case R.id.btnConfirm:
            dismiss();
            prepareSubmit();
            Gson gson = new Gson();
            String data = gson.toJson(optionsSelected);
            listener.onSubmit(data);
            break;
        case R.id.ivToggle:
            toggleStretch();
            break;
        case R.id.tvTimeStart:
            showDatePickerDialog(0);
            break;
        case R.id.tvTimeEnd:
            showDatePickerDialog(1);
            break;
        case R.id.btnReset:
            resetSet();
            break;

        default:
            break;
        }
    }

    /**
     * Shows or hides the second row of types and swaps the arrow icon. A selection in the hidden
     * grid stays in the map.
     */
    private void toggleStretch() {
        if (gvType2.getVisibility() == View.GONE) {
            gvType2.setVisibility(View.VISIBLE);
            ivToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_uppull));
        } else {
            gvType2.setVisibility(View.GONE);
            ivToggle.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_downpull));
        }
    }

    /**
     * Clearing the map and notifying every adapter removes all highlights, because getView then
     * finds no selected values.
     */
    private void resetSet() {
        etPriceStart.setText(null);
        etPriceEnd.setText(null);
        tvTimeStart.setText(null);
        tvTimeEnd.setText(null);
        etSearch.setText(null);
        optionsSelected.clear();
        typeAdapter1.notifyDataSetChanged();
        typeAdapter2.notifyDataSetChanged();
        priceAdapter.notifyDataSetChanged();
        timeLimitAdapter.notifyDataSetChanged();
        startTimeAdapter.notifyDataSetChanged();
    }

    class MyAdapter extends BaseAdapter {
        String[] arrayStr;
        int optionsType;

        public MyAdapter(String[] array, int type) {
            arrayStr = array;
            optionsType = type;
        }

        public int getCount() {
            return arrayStr.length;
        }

        public Object getItem(int position) {
            return arrayStr[position];
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text, highlight and click listener are set again on every
            // call for the current position.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.griditem_filter, null);
            }

            // 判断该选项是否被选中
            TextView tvOption = ViewHolderUtils.getViewHolder(convertView, R.id.griditem_filter);
            tvOption.setText(arrayStr[position]);
            String selectedValue = null;
            String optionValue = null;
            // Each case builds two values to compare: the one stored in the map and the one this
            // row would store.
            switch (optionsType) {
            case TYPE_KEY1: {
                selectedValue = optionsSelected.get(FILTER_TYPE);
                optionValue = typeValue1[position];
                break;
            }
            case TYPE_KEY2: {
                selectedValue = optionsSelected.get(FILTER_TYPE);
                optionValue = typeValue2[position];
                break;
            }
            // Start and end are concatenated on both sides, so the 1-300 row matches when the map
            // holds 1 and 300, since both give 1300. Before any price is chosen, the map values
            // are null and concatenate to "nullnull", which matches no row.
            case PRICE_KEY: {
                selectedValue = optionsSelected.get(FILTER_PRICE_START)
                        + optionsSelected.get(FILTER_PRICE_END);
                String[] priceArray = getPrice(position);
                optionValue = priceArray[0] + priceArray[1];
                break;
            }
            case TIMELIMIT_KEY: {
                selectedValue = optionsSelected.get(FILTER_DAYS);
                optionValue = daysValue[position];
                break;
            }
            // The date range is compared by the same concatenation. Dates picked in the date
            // dialogs reach the map only through prepareSubmit, so they do not change this
            // highlight before then.
            case STARTTIME_KEY: {
                selectedValue = optionsSelected.get(FILTER_TIME_START)
                        + optionsSelected.get(FILTER_TIME_END);
                String[] startTimeArray = getStartTime(position);
                optionValue = startTimeArray[0] + startTimeArray[1];
                break;
            }
            default:
                break;
            }
            if (selectedValue != null && selectedValue.equals(optionValue)) {
                tvOption.setSelected(true);
            } else {
                tvOption.setSelected(false);
            }

            tvOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (optionsType) {
                    // Both type adapters refresh because they share FILTER_TYPE: picking in one
                    // grid removes the highlight from the other.
                    case TYPE_KEY1: {
                        optionsSelected.put(FILTER_TYPE, typeValue1[position]);
                        typeAdapter1.notifyDataSetChanged();
                        typeAdapter2.notifyDataSetChanged();
                        break;
                    }
                    case TYPE_KEY2: {
                        optionsSelected.put(FILTER_TYPE, typeValue2[position]);
                        typeAdapter1.notifyDataSetChanged();
                        typeAdapter2.notifyDataSetChanged();
                        break;
                    }
                    // Price and start-time taps go through helpers that fill the visible fields as
                    // well as the map.
                    case PRICE_KEY:
                        setEditTextPrice(getPrice(position));
                        priceAdapter.notifyDataSetChanged();
                        break;
                    case TIMELIMIT_KEY: {
                        optionsSelected.put(FILTER_DAYS, daysValue[position]);
                        timeLimitAdapter.notifyDataSetChanged();
                        break;
                    }
                    case STARTTIME_KEY:
                        setStartTime(getStartTime(position));
                        startTimeAdapter.notifyDataSetChanged();
                        break;
                    default:
                        break;
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * 返回option中的最低价格和最高价格
     */
    private String[] getPrice(int position) {
        // Positions 0 to 4 split around the hyphen, so 301-500 gives 301 and 500. Position 5 keeps
        // the text before its suffix, 5001, with an empty end. Any other position leaves both
        // entries null.
        String option = priceOptions[position];
        String[] price = new String[2];

        int index;
        switch (position) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            index = option.indexOf("-");
            price[0] = option.substring(0, index);
            price[1] = option.substring(index + 1);
            break;
        case 5:
            index = option.indexOf("以上");
            price[0] = option.substring(0, index);
            price[1] = "";
            break;

        default:
            break;
        }

        return price;
    }

    /**
     * 将预定义的价格范围设置到editText
     */
    private void setEditTextPrice(String[] priceArray) {
        // The fields and the map get the same values, so prepareSubmit reads back the same pair
        // unless the user edits the fields.
        etPriceStart.setText(priceArray[0]);
        etPriceEnd.setText(priceArray[1]);
        optionsSelected.put(FILTER_PRICE_START, priceArray[0]);
        optionsSelected.put(FILTER_PRICE_END, priceArray[1]);
    }

    /**
     * 返回option中的startTime和endTime
     */
    private String[] getStartTime(int position) {
        // Positions 0 to 2 map to the rest of this week from today, next week and the current
        // month, using TimeUtil. Any other position gives two empty strings.
        String[] time = new String[2];
        String timeStart = "";
        String timeEnd = "";

        switch (position) {
        case 0:
            timeStart = TimeUtil.getToday();
            timeEnd = TimeUtil.getWeekEnd();
            break;
        case 1:
            timeStart = TimeUtil.getNextWeekDate()[0];
            timeEnd = TimeUtil.getNextWeekDate()[1];
            break;
        case 2:
            timeStart = TimeUtil.getCurrentMonthDate()[0];
            timeEnd = TimeUtil.getCurrentMonthDate()[1];
            break;
        default:
            break;
        }
        time[0] = timeStart;
        time[1] = timeEnd;

        return time;
    }

    /**
     * 将预定义的时间范围设置到textView
     */
    private void setStartTime(String[] startTime) {
        tvTimeStart.setText(startTime[0]);
        tvTimeEnd.setText(startTime[1]);
        optionsSelected.put(FILTER_TIME_START, startTime[0]);
        optionsSelected.put(FILTER_TIME_END, startTime[1]);
    }

    // ---------------------------- 日期控件弹出 --------------------------------
    private int setFlag = 0;

    /**
     * setFlag is held in a field and read inside the listener: 0 means a start pick and 1 an end
     * pick. A start pick also moves the end date to it when the end is empty or earlier. An end
     * pick that falls before the start is ignored.
     */
    private void showDatePickerDialog(int flag) {
        setFlag = flag;
        ChangeDateDialog changeDateDialog = new ChangeDateDialog(context);
        changeDateDialog.setDateListener(new ChangeDateDialog.OnDateListener() {
            @Override
            public void onClick(String year, String month, String day) {
                // compareDate parses each part as an integer, so zero padding in the month or day
                // does not affect ordering.
                String timeStr = String.format("%s-%s-%s", year, month, day);
                if (setFlag == 0) {
                    if (compareDate(timeStr, tvTimeEnd.getText().toString()) == 0) {
                        tvTimeEnd.setText(timeStr);
                    }
                    tvTimeStart.setText(timeStr);
                } else {
                    // compareDate returns 1 here when the start is empty or not after the picked
                    // date.
                    if (compareDate(tvTimeStart.getText().toString(), timeStr) == 1) {
                        tvTimeEnd.setText(timeStr);
                    }
                }
            }
        });
        // 初始化开始时间为今天
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1 before passing it to the picker.
        changeDateDialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
        changeDateDialog.show();
    }

    private void prepareSubmit() {
        // The fields win over grid picks, so a price typed after tapping a price option replaces
        // that option's values.
        optionsSelected.put(FILTER_PRICE_START, etPriceStart.getText().toString());
        optionsSelected.put(FILTER_PRICE_END, etPriceEnd.getText().toString());
        optionsSelected.put(FILTER_TIME_START, tvTimeStart.getText().toString());
        optionsSelected.put(FILTER_TIME_END, tvTimeEnd.getText().toString());
        optionsSelected.put(FILTER_KEYWORD, etSearch.getText().toString());
    }

    /**
     * @return 第二个日期为空时返回0，第一个日期为空时返回1，否则第二个日期大于等于第一个时返回1，否则返回0
     */
    private int compareDate(String s1, String s2) {
        if (TextUtils.isEmpty(s2)) {
            return 0;
        } else if (TextUtils.isEmpty(s1)) {
            return 1;
        } else {
            // Years and then months are compared strictly, and the first difference decides. The
            // day decides with >=, so equal dates return 1. With equal years and months, a second
            // day of 9 against a first day of 10 returns 0.
            String[] date1 = s1.split("-");
            String[] date2 = s2.split("-");
            for (int i = 0; i < date2.length; i++) {
                if (i == 2) {
                    if (Integer.valueOf(date2[i]) >= Integer.valueOf(date1[i])) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else {
                    if (Integer.valueOf(date2[i]) > Integer.valueOf(date1[i])) {
                        return 1;
                    } else if (Integer.valueOf(date2[i]) < Integer.valueOf(date1[i])) {
                        return 0;
                    }
                }
            }
        }
        return 0;
    }
}
