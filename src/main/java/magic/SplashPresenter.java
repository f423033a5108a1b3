package magic;

public interface SplashPresenter {
    void bind(AdItem item);

    void skip();

    void onClick(AdItem item);
}
