// Runs at `initialize` (gmavenplus). Maven can't put an AAR on a class path, so every AAR artifact
// is unpacked here: its classes.jar becomes the artifact's file, its res/ goes into one aapt run with
// the app's resources. aapt writes R for the app and every library package, and the packaged
// resources Robolectric loads (named in com/android/tools/test_config.properties).
// BuildConfig.java is copied from src/main/templates with API_BASE_URL set from ${api.base.url}.

import groovy.xml.XmlSlurper
import java.util.zip.ZipFile

def base = project.basedir
def target = new File(project.build.directory)
def aars = new File(target, 'aars')
def resOut = new File(target, 'aar-res')
def gen = new File(target, 'generated-sources/android')
[gen, resOut].each { it.deleteDir(); it.mkdirs() }

def resDirs = []
def packages = new LinkedHashSet()
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aars, "${a.groupId}-${a.artifactId}-${a.version}")
    if (!new File(dir, 'classes.jar').exists()) new ZipFile(a.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
    }
    def jar = new File(dir, 'classes.jar')
    a.file = jar
    a.artifactHandler.addedToClasspath = true
    def manifest = new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml'))
    packages << manifest.@package.text()
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) {
        // Debian's aapt reads neither `<id name=…/>` nor the framework attribute android:lStar.
        def copy = new File(resOut, dir.name)
        res.eachFileRecurse(groovy.io.FileType.FILES) { f ->
            def out = new File(copy, res.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            if (f.name.endsWith('.xml')) {
                out.text = f.text.replaceAll(/<id\s+name=/, '<item type="id" name=')
                        .replace('android:lStar', 'lStar')
            } else out.bytes = f.bytes
        }
        resDirs << copy
    }
}
def lstar = new File(resOut, 'lstar/values/attrs.xml')
lstar.parentFile.mkdirs()
lstar.text = '<resources><attr name="lStar" format="float"/></resources>'
resDirs << lstar.parentFile.parentFile
packages.remove('com.evvotec.player')

def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-I', '/usr/share/android-framework-res/framework-res.apk',
           '-S', new File(base, 'src/main/res').path] +
        resDirs.collectMany { ['-S', it.path] } +
        ['--extra-packages', packages.join(':'), '-J', gen.path, '-F', apk.path]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessErrorStream(err)
proc.in.text
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)

def template = new File(base, 'src/main/templates/com/evvotec/player/BuildConfig.java')
def buildConfig = new File(gen, 'com/evvotec/player/BuildConfig.java')
buildConfig.parentFile.mkdirs()
buildConfig.text = template.text.replace('${api.base.url}', apiBaseUrl)
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=com.evvotec.player
"""
