/*
 * A serializable record for one entry with ids (id, bid, aid), an lr value, descriptive strings
 * such as title, photo and answer, and result values: count, errorCount, cost and the useHelp and
 * skip flags. Each field has a public getter and setter, booleans use the is prefix, and toString
 * prints every field.
 */
package io.zenrozo.lr.model;

import java.io.Serializable;

public class LRData implements Serializable {
    public int id;
    /**
     * bid and aid are plain ints with no check; a new object holds 0 for both until set.
     */
    public int bid;
    public int aid;
    public int lr;
    public String aname;
    /**
     * num is a String, not a number type, so any text is kept exactly as given.
     */
    public String num;
    public String title;
    public String titleVoice;
    public String photo;
    public String answer;
    /**
     * type is kept as a free string; nothing here limits which values it may take.
     */
    public String type;
    public boolean enable;
    public String last;
    public String modifier;
    /**
     * count and errorCount start at 0 and change only through their setters; nothing here keeps
     * errorCount at or below count.
     */
    public int count;
    public int errorCount;
    /**
     * cost is a long, unlike the int counters, so it can hold values past the int range.
     */
    public long cost;
    /**
     * Both flags start false on a new object.
     */
    public boolean useHelp;
    public boolean skip;

    public int getAid() {
        return aid;
    }

    public String getAname() {
        return aname;
    }

    public String getAnswer() {
        return answer;
    }

    public int getBid() {
        return bid;
    }

    public long getCost() {
        return cost;
    }

    public int getCount() {
        return count;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getId() {
        return id;
    }

    public String getLast() {
        return last;
    }

    public int getLr() {
        return lr;
    }

    public String getModifier() {
        return modifier;
    }

    public String getNum() {
        return num;
    }

    public String getPhoto() {
        return photo;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleVoice() {
        return titleVoice;
    }

    public String getType() {
        return type;
    }

    /**
     * Boolean getters use the is prefix, the JavaBeans form, so bean-based tools see enable, skip
     * and useHelp as properties.
     */
    public boolean isEnable() {
        return enable;
    }

    public boolean isSkip() {
        return skip;
    }

    public boolean isUseHelp() {
        return useHelp;
    }

    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setAname(String aname) {
        this.aname = aname;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setBid(int bid) {
        this.bid = bid;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public void setLr(int lr) {
        this.lr = lr;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setSkip(boolean skip) {
        this.skip = skip;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleVoice(String titleVoice) {
        this.titleVoice = titleVoice;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUseHelp(boolean useHelp) {
        this.useHelp = useHelp;
    }

    /**
     * Prints all nineteen fields in declaration order, quoting the strings; null strings print as
     * null.
     */
    @Override
    public String toString() {
        return "LRData{" +
                "id=" + id +
                ", bid=" + bid +
                ", aid=" + aid +
                ", lr=" + lr +
                ", aname='" + aname + '\'' +
                ", num='" + num + '\'' +
                ", title='" + title + '\'' +
                ", titleVoice='" + titleVoice + '\'' +
                ", photo='" + photo + '\'' +
                ", answer='" + answer + '\'' +
                ", type='" + type + '\'' +
                ", enable=" + enable +
                ", last='" + last + '\'' +
                ", modifier='" + modifier + '\'' +
                ", count=" + count +
                ", errorCount=" + errorCount +
                ", cost=" + cost +
                ", useHelp=" + useHelp +
                ", skip=" + skip +
                '}';
    }
}
