package magic;

public interface ActionListener {
    public void onAction();
}
