/*
 * Turns JSON response strings into ErrorCode wrappers, each method with its own fixed payload
 * type. Each method builds a fresh Gson and an anonymous TypeToken subclass. The TypeToken keeps
 * the generic payload type that erasure would otherwise lose, so lists and maps come back with
 * typed elements. A caught parse failure is printed and replaced by a new empty ErrorCode, or an
 * empty list, so malformed text never yields null. A null response still yields null from Gson. No
 * state is shared between calls.
 */
package app.api;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import io.zenrozo.base.util.ErrorCode;
import io.zenrozo.lr.model.Ability;
import io.zenrozo.lr.model.Baby;
import io.zenrozo.lr.model.BabyAbility;
import io.zenrozo.lr.model.LRData;
import io.zenrozo.lr.model.Prize;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResultParser {
    /**
     * Both JsonSyntaxException and ClassCastException end in an ErrorCode from its no-argument
     * constructor, so callers must tell a failure apart by its fields, not by null.
     */
    public static ErrorCode<List<Ability>> parseAbilities(String response) {
        Type type = new TypeToken<ErrorCode<List<Ability>>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<Baby> parseBaby(String response) {
        Type type = new TypeToken<ErrorCode<Baby>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<BabyAbility> parseBabyAbility(String response) {
        Type type = new TypeToken<ErrorCode<BabyAbility>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<List<BabyAbility>> parseBabyAbilityList(String response) {
        Type type = new TypeToken<ErrorCode<List<BabyAbility>>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<List<Baby>> parseBabyList(String response) {
        Type type = new TypeToken<ErrorCode<List<Baby>>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    /**
     * Uses the raw class, so no payload type is known and any data field is left to Gson's default
     * mapping of plain objects, arrays and numbers. Only JsonSyntaxException is caught here.
     */
    public static ErrorCode parseErrorCode(String response) {
        try {
            return new Gson().fromJson(response, ErrorCode.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ErrorCode();
        }
    }

    /**
     * The token asks for List<LRData> while the method returns ArrayList; the unchecked assignment
     * relies on Gson's default List implementation being ArrayList.
     */
    public static ErrorCode<ArrayList<LRData>> parseLrDataList(String response) {
        Type type = new TypeToken<ErrorCode<List<LRData>>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    /**
     * Expects a bare JSON array with no ErrorCode wrapper, and a failure yields an empty
     * ArrayList.
     */
    public static ArrayList<LRData> parseLrDataArrayList(String response) {
        Type type = new TypeToken<List<LRData>>() { }.getType();
        try {
            return new Gson().fromJson(response, type);
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Unlike the list and map parsers, this method, parseTimeResult and parseIdResult catch only
     * JsonSyntaxException, so a ClassCastException reaches the caller. All three share the
     * ErrorCode<Long> shape.
     */
    public static ErrorCode<Long> parseCountResult(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<Long>>() { }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    /**
     * Same parse as parseStatsMap: the data object maps string keys to string values.
     */
    public static ErrorCode<HashMap<String, String>> parseSettingsMap(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<HashMap<String, String>>>() { }.getType());
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<Long> parseTimeResult(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<Long>>() { }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<Prize> parsePrize(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<Prize>>() { }.getType());
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<Long> parseIdResult(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<Long>>() { }.getType());
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<List<Prize>> parsePrizeList(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<List<Prize>>>() { }.getType());
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    /**
     * Each array element becomes its own HashMap of string pairs.
     */
    public static ErrorCode<List<HashMap<String, String>>> parseMapList(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<List<HashMap<String, String>>>>() { }.getType());
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }

    public static ErrorCode<HashMap<String, String>> parseStatsMap(String response) {
        try {
            return new Gson().fromJson(response, new TypeToken<ErrorCode<HashMap<String, String>>>() { }.getType());
        } catch (JsonSyntaxException | ClassCastException e) {
            e.printStackTrace();
            return new ErrorCode<>();
        }
    }
}
