/**
 * Plain holder of one sub-weapon or spell definition; it has no behaviour of its own.
 */
public final class Settings
{

    int imageId;
    int power;
    boolean arcing;
    int speedX;
    int speedY;
    boolean piercing;
    int lifetime;
    boolean tinted;
    int tintColor;
    int behavior;
    boolean persistent;
    int mpCost;
    int amount;

}
