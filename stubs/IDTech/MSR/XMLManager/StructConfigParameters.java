package IDTech.MSR.XMLManager;

/** Stand-in for the IDTech uniMag SDK's audio configuration (outside library): a type only. */
public class StructConfigParameters {
}
