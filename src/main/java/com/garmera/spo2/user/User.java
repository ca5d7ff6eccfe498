package com.garmera.spo2.user;

/**
 * One stored user; a user made from a name alone keeps 0 for sex, age, height and weight.
 */
public class User {
    /**
     * Key of the current user's name in the default shared preferences.
     */
    public static final String CURRENT_USER_NAME = "com.garmera.spo2.user.User.CURRENT_USER_NAME";
    public static final String DEFAULT_USER_NAME = "Default";

    private String name;
    /**
     * Fixed at construction; there are no setters.
     */
    private int sex, age, height, weight;

    public User(String name) {
        this(name, 0, 0, 0, 0);
    }

    /**
     * Argument order matches the column order used by UserDAO.getUser.
     */
    public User(String name, int sex, int age, int height, int weight) {
        this.name = name;
        this.sex = sex;
        this.age = age;
        this.height = height;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public int getAge() {
        return age;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }
}
