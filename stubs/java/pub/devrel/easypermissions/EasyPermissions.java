/*
 * Stand-in for pub.devrel.easypermissions.EasyPermissions and its PermissionCallbacks
 * (EasyPermissions), which are not served here in a support-library form. A small working
 * replacement on support-v4: checks go to ContextCompat, requests to ActivityCompat or the support
 * Fragment (after a rationale dialog when one is given and the system advises it), and results are
 * handed to PermissionCallbacks and to @AfterPermissionGranted methods.
 */
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EasyPermissions
{
    public interface PermissionCallbacks
    {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    /** True when every one of perms is granted (always before Android 6, which grants at install). */
    public static boolean hasPermissions(Context context, String... perms)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        for (String perm : perms)
        {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /** The result comes back to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(final Activity activity, String rationale,
                                          final int requestCode, final String... perms)
    {
        boolean showRationale = false;
        for (String perm : perms)
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, perm);

        request(activity, rationale, showRationale, requestCode, perms, new Runnable()
        {
            @Override
            public void run()
            {
                ActivityCompat.requestPermissions(activity, perms, requestCode);
            }
        }, activity);
    }

    /** The result comes back to the fragment's onRequestPermissionsResult. */
    public static void requestPermissions(final Fragment fragment, String rationale,
                                          final int requestCode, final String... perms)
    {
        boolean showRationale = false;
        for (String perm : perms)
            showRationale |= fragment.shouldShowRequestPermissionRationale(perm);

        request(fragment.getActivity(), rationale, showRationale, requestCode, perms, new Runnable()
        {
            @Override
            public void run()
            {
                fragment.requestPermissions(perms, requestCode);
            }
        }, fragment);
    }

    /**
     * Asks at once, or first shows the rationale: OK asks, cancel counts as all perms denied for
     * the requester's PermissionCallbacks.
     */
    private static void request(Context context, String rationale, boolean showRationale,
                                final int requestCode, final String[] perms, final Runnable ask,
                                final Object requester)
    {
        if (rationale == null || rationale.isEmpty() || !showRationale)
        {
            ask.run();
            return;
        }

        new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        ask.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (requester instanceof PermissionCallbacks)
                            ((PermissionCallbacks) requester).onPermissionsDenied(requestCode, Arrays.asList(perms));
                    }
                })
                .show();
    }

    /**
     * Splits the result into granted and denied perms and tells each receiver: its
     * PermissionCallbacks methods, and, when all were granted, its methods annotated
     * {@code @AfterPermissionGranted(requestCode)}.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers)
    {
        List<String> granted = new ArrayList<String>();
        List<String> denied = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++)
        {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }

        for (Object receiver : receivers)
        {
            if (receiver instanceof PermissionCallbacks)
            {
                if (!granted.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty())
                runAnnotatedMethods(receiver, requestCode);
        }
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode)
    {
        for (Class<?> type = receiver.getClass(); type != null && type != Object.class; type = type.getSuperclass())
        {
            for (Method method : type.getDeclaredMethods())
            {
                AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
                if (annotation == null || annotation.value() != requestCode)
                    continue;
                if (method.getParameterTypes().length > 0)
                    throw new RuntimeException("Cannot execute method " + method.getName()
                            + " because it has input parameters.");
                try
                {
                    method.setAccessible(true);
                    method.invoke(receiver);
                }
                catch (IllegalAccessException e)
                {
                    throw new RuntimeException(e);
                }
                catch (InvocationTargetException e)
                {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }
}
