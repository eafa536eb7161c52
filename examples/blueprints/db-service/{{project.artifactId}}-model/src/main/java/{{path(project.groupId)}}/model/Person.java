package {{project.groupId}}.model;

/**
 * Sample data class; the generator replaces it with one class per database table.
 */
public class Person {
    private int id;
    private String name;

    public Person() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
