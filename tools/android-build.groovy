// Run by gmavenplus-plugin (execute goal) in initialize. Bound variables: project (MavenProject), session, log.
// 1. unzips classes.jar + libs/*.jar of every AAR dependency into target/classes (compile + test class path)
// 2. extracts every AAR's res/ and reads its package from its AndroidManifest.xml
// 3. runs aapt once per program, with the same -S order, so that both give every name the same id:
//    - the pilulj app (src/main/AndroidManifest.xml): R.java for ru.sylalio.pilulj, ru.sylalio.library and every AAR
//      package -> target/generated-sources/r (compile root), resources -> target/resources.ap_
//    - the library's own app (src/eapteka/AndroidManifest.xml): resources -> target/resources-eapteka.ap_,
//      with src/pilulj/res copied without the files that src/main/res also has
//    and fails when the two runs' resource ids differ
// 4. writes BuildConfig for both app packages, and the Robolectric configs of both programs
import java.util.zip.*
import javax.xml.parsers.DocumentBuilderFactory

def manifestOf = { File mf -> DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(mf).documentElement }
def pkgOf = { File mf -> manifestOf(mf).getAttribute('package') }

def base    = project.basedir
def target  = new File(project.build.directory)
def classes = new File(project.build.outputDirectory)
def prop    = { String k, String d -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k) ?: d }  // -Dk=v wins over pom
def aapt    = prop('aapt.exe', 'aapt')
def fwk     = prop('aapt.framework', '/usr/share/android-framework-res/framework-res.apk')
def extra   = prop('aapt.extraPackages', '').split(/[:,\s]+/).findAll { it } as LinkedHashSet
def appRes  = new File(base, 'src/pilulj/res')
def libRes  = new File(base, 'src/main/res')

if (!new File(fwk).isFile()) throw new RuntimeException("missing $fwk: apt-get install -y aapt android-framework-res")

def aarRoot = new File(target, 'aar'); aarRoot.deleteDir(); aarRoot.mkdirs()
def resDirs = []

project.artifacts.findAll { it.type == 'aar' }.sort { "${it.groupId}:${it.artifactId}" }.each { a ->
  def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}")
  new ZipFile(a.file).withCloseable { aar ->
    aar.entries().each { ze ->
      if (ze.directory) return
      if (ze.name == 'classes.jar' || ze.name ==~ /libs\/[^\/]+\.jar/) {
        new ZipInputStream(aar.getInputStream(ze)).withCloseable { jar ->
          for (ZipEntry e = jar.nextEntry; e != null; e = jar.nextEntry) {
            if (e.directory || e.name.startsWith('META-INF/')) continue
            def f = new File(classes, e.name); f.parentFile.mkdirs(); f.withOutputStream { it << jar }
          }
        }
      } else if (ze.name.startsWith('res/') || ze.name == 'AndroidManifest.xml') {
        def f = new File(dir, ze.name); f.parentFile.mkdirs(); f.withOutputStream { it << aar.getInputStream(ze) }
      }
    }
  }
  def mf = new File(dir, 'AndroidManifest.xml')
  if (!mf.exists()) return
  def res = new File(dir, 'res')
  // only packages that ship resources need an R class (aapt makes a full R for each --extra-packages entry)
  if (res.isDirectory() && res.list().length > 0) { resDirs << res; extra << pkgOf(mf) }
}

// the library's own app: the pilulj app's res without what src/main/res also has (the library's versions win there)
def eaptekaAppRes = new File(target, 'eapteka-app-res'); eaptekaAppRes.deleteDir()
if (appRes.isDirectory()) {
  appRes.eachFileRecurse { f ->
    def rel = appRes.toPath().relativize(f.toPath()).toString()
    if (f.isFile() && !new File(libRes, rel).exists()) {
      def t = new File(eaptekaAppRes, rel); t.parentFile.mkdirs(); t.bytes = f.bytes
    }
  }
}

def runAapt = { File manifest, List<File> ownRes, File apk, File ids, File gen ->
  def cmd = [aapt, 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
             '-M', manifest.path, '-I', fwk, '-F', apk.path, '-P', ids.path]
  if (gen) cmd += ['-m', '-J', gen.path]
  (ownRes + resDirs).each { if (it.isDirectory()) { cmd << '-S' << it.path } }   // first -S wins on duplicates
  def assets = new File(base, 'src/main/assets')
  if (assets.isDirectory()) { cmd << '-A' << assets.path }
  if (gen && extra) { cmd << '--extra-packages' << extra.join(':') }
  def p
  try { p = new ProcessBuilder(cmd.collect { it.toString() }).redirectErrorStream(true).start() }
  catch (IOException e) { throw new RuntimeException("cannot run '$aapt': apt-get install -y aapt android-framework-res", e) }
  def out = p.inputStream.text
  def rc = p.waitFor()
  out.readLines().findAll { it.trim() }.each { log.warn("aapt: $it") }
  if (rc != 0) throw new RuntimeException("aapt failed for ${manifest} (exit $rc):\n$out")
}

def gen = new File(target, 'generated-sources/r'); gen.deleteDir(); gen.mkdirs()
def piluljManifest  = new File(base, 'src/main/AndroidManifest.xml')
def eaptekaManifest = new File(base, 'src/eapteka/AndroidManifest.xml')
def piluljApk  = new File(target, 'resources.ap_')
def eaptekaApk = new File(target, 'resources-eapteka.ap_')
def piluljIds  = new File(target, 'public-pilulj.xml')
def eaptekaIds = new File(target, 'public-eapteka.xml')
log.info("aapt: ${resDirs.size()} AAR res dirs, extra packages ${extra.join(':')}")
runAapt(piluljManifest, [appRes, libRes], piluljApk, piluljIds, gen)
runAapt(eaptekaManifest, [eaptekaAppRes, libRes], eaptekaApk, eaptekaIds, null)
// compare the <public> lines only: the "Declared at" comments name each run's own res folder
def publicLines = { File f -> f.readLines().findAll { it.contains('<public ') } }
if (publicLines(piluljIds) != publicLines(eaptekaIds)) {
  def a = publicLines(piluljIds) as Set, b = publicLines(eaptekaIds) as Set
  throw new RuntimeException("the two programs' resource ids differ (javac inlines them):\n only pilulj: ${(a - b).take(20)}\n only eapteka: ${(b - a).take(20)}")
}
project.addCompileSourceRoot(gen.path)

// BuildConfig of each app package, with the fields Gradle generates
[piluljManifest, eaptekaManifest].each { mf ->
  def m = manifestOf(mf)
  def pkg = m.getAttribute('package')
  def f = new File(gen, pkg.replace('.', '/') + '/BuildConfig.java'); f.parentFile.mkdirs()
  f.text = """/** Automatically generated by tools/android-build.groovy, as Gradle would. */
package ${pkg};

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "${pkg}";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = ${m.getAttribute('android:versionCode') ?: '1'};
  public static final String VERSION_NAME = "${m.getAttribute('android:versionName')}";
}
"""
}

// Robolectric: the pilulj app by default; EaptekaTestRunner reads the second file
def writeConfig = { String name, File manifest, File apk ->
  def tc = new File(project.build.testOutputDirectory, "com/android/tools/$name")
  tc.parentFile.mkdirs()
  def pr = new Properties()
  pr['android_merged_manifest'] = manifest.absolutePath
  pr['android_resource_apk']    = apk.absolutePath
  pr['android_custom_package']  = pkgOf(manifest)
  tc.withOutputStream { pr.store(it, 'generated by tools/android-build.groovy') }
}
writeConfig('test_config.properties', piluljManifest, piluljApk)
writeConfig('test_config_eapteka.properties', eaptekaManifest, eaptekaApk)
