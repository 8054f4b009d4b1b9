/**
 * The equipment part of a PlayerProfile.
 */
final class Equipment {
   /**
    * The profile is neither stored nor read; construction has no effect.
    */
   public Equipment(PlayerProfile profile) {
   }
}
