/*
 * A serializable record for one child profile: identifiers, name, birthday, sex, photo, a date and
 * five int counters, with a getter and setter for each. Besides plain access it derives display
 * values: getSexName and isBoy read the sex code, and getSimpleName shortens long names.
 */
package io.zenrozo.lr.model;

import app.util.StringUtils;

import java.io.Serializable;

public class Baby implements Serializable {
    public int id;
    public String uid;
    public String uuid;
    public String name;
    public String birthday;
    /**
     * 0 marks a boy; getSexName and isBoy treat every other value as a girl.
     */
    public int sex;
    public String photo;
    public String date;
    public int asset;
    public int all;
    public int score;
    public int state;
    public int remain;

    public int getAll() {
        return all;
    }

    public int getAsset() {
        return asset;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getDate() {
        return date;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public int getRemain() {
        return remain;
    }

    public int getScore() {
        return score;
    }

    public int getSex() {
        return sex;
    }

    /**
     * Only 0 yields "男"; any other code, including unexpected ones such as 2 or -1, yields "女",
     * which matches isBoy.
     */
    public String getSexName() {
        return sex == 0 ? "男" : "女";
    }

    public String getSimpleName() {
        // Returns the name unchanged when StringUtils.isEmpty reports it empty or it has at most 6
        // chars; otherwise keeps the first 6 and appends "...", so "abcdefgh" becomes "abcdef...".
        // The short-circuit keeps length() from running when isEmpty is true, and lengths count
        // UTF-16 chars.
        return StringUtils.isEmpty(name) || name.length() <= 6 ? name : name.substring(0, 6) + "...";
    }

    public int getState() {
        return state;
    }

    public String getUid() {
        return uid;
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isBoy() {
        return sex == 0;
    }

    public void setAll(int all) {
        this.all = all;
    }

    public void setAsset(int asset) {
        this.asset = asset;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Lists all thirteen fields, quoting the strings; a null string prints as null.
     */
    @Override
    public String toString() {
        return "Baby{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", birthday='" + birthday + '\'' +
                ", sex=" + sex +
                ", photo='" + photo + '\'' +
                ", date='" + date + '\'' +
                ", asset=" + asset +
                ", all=" + all +
                ", score=" + score +
                ", state=" + state +
                ", remain=" + remain +
                '}';
    }

    public Baby() {
    }

    /**
     * Sets only the seven descriptive fields; id and the asset, all, score, state and remain
     * counters stay 0 until their setters run.
     */
    public Baby(String uid, String uuid, String name, String birthday, int sex, String photo, String date) {
        this.uid = uid;
        this.uuid = uuid;
        this.name = name;
        this.birthday = birthday;
        this.sex = sex;
        this.photo = photo;
        this.date = date;
    }
}
